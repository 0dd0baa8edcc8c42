/*
 * Signs alice in against the test server, then sends the emulator's pause, then resume, then
 * destroyApp, checking how each one reaches the app. After pause, SmsSyncClient.active is true and
 * the stored contacts hold carol. After resume, the list shows again and the flag is false. After
 * destroy, the MIDlet ends and MainController.instance is null.
 */
package jobs;

import static javax.microedition.lcdui.Phone.pause;
import static javax.microedition.lcdui.Phone.resume;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mid.appl.wvim.IM;

import imserver.StandInServer;
import unnamed.BuddyList;
import unnamed.MainController;
import unnamed.SmsSyncClient;

/** The emulator's pause, resume and destroy reach the controller. */
public class LifecycleTest {

    @Test
    public void pauseResumeDestroy() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        pause();
        assertTrue(SmsSyncClient.active);
        // Checked right after pause, so the stored CNT list's first entry must already name carol,
        // one of alice's contacts, at that point.
        assertTrue(BuddyList.store.getList("CNT")[0].contains("carol"));
        resume();
        waitForText("Offline (2)");
        assertFalse(SmsSyncClient.active);

        // destroyApp(true) is called through the emulator's MIDlet access, the same route the
        // emulator uses, not through a key press.
        MIDletBridge.getMIDletAccess(IM.midlet).destroyApp(true);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof IM));
        assertNull(MainController.instance);
    }
}
