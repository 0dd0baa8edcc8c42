/*
 * Renames bob to Bobby through the Rename form. It then confirms the change on the server by
 * signing in a second, direct alice session and listing her contacts, whose entry must read
 * (Bobby,wv:bob).
 */
package jobs;

import static javax.microedition.lcdui.Phone.item;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import imserver.StandInServer;

/** Rename a contact; the new display name is on the server and in the list. */
public class RenameContactTest {

    @Test
    public void renames() throws Exception {
        StandInServer server = Peer.serverAndApp();
        // Created before the UI sign-in but signed in only at the end, so its LM list request
        // reads the server's state after the rename.
        Peer alice = new Peer(server, "alice");
        signIn("alice", "secret");
        waitForText("Offline (2)");
        select("Bob");
        press("Rename");
        waitForText("Display name");
        ((TextField) item("Display name")).setString("Bobby");
        press("OK");
        waitForText("Contacts updated");
        waitForText("Bobby");
        assertTrue(alice.signIn().send("LM", "CL=wv:alice/contacts RL=T").contains("(Bobby,wv:bob)"));
    }
}
