/*
 * Adds contacts through the contact list's Add contact command and through the same command on an
 * open chat, then checks that the app refuses a contact it already has and an add to a full list.
 * The add helper fills the User ID form and accepts both it and the Display name step that
 * follows. All steps run in order in one signed-in session, so the Offline group grows from 2 to 4
 * and the last Add contact press meets the limit.
 */
package jobs;

import static javax.microedition.lcdui.Phone.item;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import imserver.StandInServer;

/** Add a contact (LM AddNickList) from the list and from a chat; a duplicate and a full list are refused. */
public class AddContactTest {

    private static void add(String user) throws Exception {
        waitForText("[Add contact]");
        press("Add contact");
        waitForText("User ID");
        ((TextField) item("User ID")).setString(user);
        press("OK");
        waitForText("Display name");
        press("OK");
    }

    @Test
    public void addsAndRefuses() throws Exception {
        // With MaxCont at 4 and two contacts already listed, two adds fill the list, so the final
        // Add contact press is refused at once.
        StandInServer server = Peer.serverAndApp("MaxCont: 4");
        Peer dave = new Peer(server, "dave").signIn();
        signIn("alice", "secret");
        waitForText("Offline (2)");

        add("Bob");
        waitForText("Already in your contacts");

        add("dave");
        waitForText("dave added to your contacts");
        waitForText("Offline (3)");
        waitFor("dave asked for alice's presence", () -> dave.poll().toString().contains("WV12PR"));

        press("Chat with...");
        waitForText("User ID");
        ((TextField) item("User ID")).setString("erin");
        press("OK");
        waitForText("[Send]");
        press("Add contact");
        waitForText("User ID");
        press("OK");
        waitForText("Display name");
        press("OK");
        waitForText("erin added to your contacts");
        waitForText("[Send]");
        press("Back");
        waitForText("Offline (4)");

        press("Add contact");
        waitForText("Your contact list is full");
    }
}
