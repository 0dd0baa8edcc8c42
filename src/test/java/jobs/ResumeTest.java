/*
 * Signs alice in and keeps setting 3, the session id later sent as SI. It restarts the app without
 * signing off, then checks that Bob and Carol are back on screen, that setting 3 is unchanged, and
 * that the controller's session reports signed on.
 */
package jobs;

import static javax.microedition.lcdui.Phone.restart;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;
import unnamed.MainController;

/** A restart without signing off resumes the stored session, contacts from the record store. */
public class ResumeTest {

    @Test
    public void resumesTheSession() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        String session = Config.getStringSetting((short) 3);
        // There is no sign-off first, so the session stays stored for the next start to resume.
        restart();
        waitForText("Offline (2)");
        assertTrue(text(), text().contains("Bob") && text().contains("Carol"));
        assertEquals(session, Config.getStringSetting((short) 3));
        assertTrue(MainController.instance.session.isSignedOn());
    }
}
