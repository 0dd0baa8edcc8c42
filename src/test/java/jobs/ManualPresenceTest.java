/*
 * Starts the app with ManualGetPresence on and bob signed in. Once alice's list shows bob online,
 * bob changes his availability to NA. The test then presses Get presence and checks that alice's
 * copy of bob's state becomes NOT_AVAILABLE.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.BuddyList;

/** With ManualGetPresence on, Get presence (PS) fetches and applies the contacts' presence. */
public class ManualPresenceTest {

    @Test
    public void getsPresence() throws Exception {
        StandInServer server = Peer.serverAndApp("ManualGetPresence: T");
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        // This change is made after alice's list shows bob online, so the NOT_AVAILABLE state
        // checked below differs from what sign-in delivered.
        bob.send("UP", "UV=((UA,NA))");
        press("Get presence");
        waitForText("Contacts updated");
        assertEquals("NOT_AVAILABLE", BuddyList.getState("bob"));
    }
}
