/*
 * Signs alice in and keeps setting 3, the session id, then confirms Sign off. It checks both
 * sides: the server answers a poll on that session with ST=604, and the app's stored session is
 * empty.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;

/** Sign off, confirmed, ends the session on the server and returns to the sign-in screen. */
public class SignOffTest {

    @Test
    public void signsOff() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (");
        String session = Config.getStringSetting((short) 3);
        press("Sign off");
        waitForText("Sign off?");
        press("OK");
        waitForText("Signed off");
        waitForText("User ID");
        // The poll goes straight to the server in its request format, carrying the old session id
        // and bypassing the app.
        assertTrue(server.handle("WV12PO1 SI=" + session).contains("ST=604"));
        assertTrue(Config.isEmpty(Config.getStringSetting((short) 3)));
    }
}
