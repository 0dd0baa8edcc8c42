/*
 * Opens a chat through Chat with... for a user who is not one of the listed contacts, then sends a
 * line and checks that it reaches dave's poll.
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
import unnamed.MainController;

/** Chat with... opens a chat for any screen name, and messages go to that user. */
public class ChatWithAnyoneTest {

    @Test
    public void chatsWithAScreenName() throws Exception {
        StandInServer server = Peer.serverAndApp();
        Peer dave = new Peer(server, "dave").signIn();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        press("Chat with...");
        waitForText("User ID");
        ((TextField) item("User ID")).setString("Dave");
        press("OK");
        waitForText("[Send]");
        // The name was typed as "Dave", so the check on the lower-case group id shows the chat was
        // opened under dave.
        waitFor("the chat with dave", () -> "dave".equals(MainController.openChat.groupId));
        ChatTest.type("hi dave");
        press("Send");
        waitFor("dave gets it", () -> dave.poll().toString().contains("MC=\"hi dave\""));
    }
}
