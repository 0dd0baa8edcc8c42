/*
 * Signs bob in as a peer so that one contact is online, then signs alice in. It checks the screens
 * in order: a MessagePanel while signing in, then a MenuGroupList with Bob online and Carol in the
 * offline group.
 */
package jobs;

import static javax.microedition.lcdui.Phone.current;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.MenuGroupList;
import unnamed.MessagePanel;

/** Sign in with the MD5 challenge; the contact list shows the server's list and presence. */
public class SignInTest {

    @Test
    public void signsInToTheContactList() throws Exception {
        StandInServer server = Peer.serverAndApp();
        new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Signing in alice");
        // Checked as soon as the progress text shows, before the welcome and the contact list
        // replace it.
        assertTrue(current() instanceof MessagePanel);
        waitForText("Welcome alice");
        waitForText("Online (1)");
        assertTrue(current() instanceof MenuGroupList);
        String screen = text();
        assertTrue(screen, screen.contains("Bob") && screen.contains("Offline (1)") && screen.contains("Carol"));
    }
}
