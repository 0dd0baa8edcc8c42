/*
 * Signs bob in as a peer and alice through the UI, then picks Busy in the My status chooser. It
 * checks both the stored setting 7 and a notification that bob later polls.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;

/** The status chooser sends the new presence; another user sees it. */
public class OwnStatusTest {

    @Test
    public void setsOwnStatus() throws Exception {
        StandInServer server = Peer.serverAndApp();
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        // Fetches bob's waiting notifications once before the change, so the later polls look for
        // what follows the status choice.
        bob.poll();
        press("My status");
        waitForText("Online\nBusy\nOffline");
        select("Busy");
        press("OK");
        waitForText("Busy");
        assertEquals(1, Config.getIntSetting((short) 7));
        // The condition polls again on each try until one notification shows alice with OS T and
        // availability DI.
        waitFor("bob told alice is busy", () -> bob.poll().toString().contains("(wv:alice,((OS,T),(UA,DI)"));
    }
}
