/*
 * Ticks Sign in automatically and signs in. It then checks two flag settings, the password read
 * back through Config, and that the raw networkValues array does not hold the password in plain
 * text. Finally it signs off, restarts the app, and expects alice to be signed in without using
 * the form.
 */
package jobs;

import static javax.microedition.lcdui.Phone.choose;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.restart;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;

/** Remember password and auto sign-in are stored (the password enciphered); the next start signs in. */
public class RememberTest {

    @Test
    public void nextStartSignsInByItself() throws Exception {
        StandInServer server = Peer.serverAndApp();
        waitForText("User ID");
        choose("Sign in automatically");
        signIn("alice", "secret");
        waitForText("Welcome alice");
        assertTrue(Config.isEnabled((short) 118) && Config.isEnabled((short) 124));
        assertEquals("secret", Config.getStringSetting((short) 102));
        // networkValues is private, so reflection reads the raw stored strings; entry 2 must not
        // contain the plain password even though getStringSetting returns it.
        Field network = Config.class.getDeclaredField("networkValues");
        network.setAccessible(true);
        assertFalse(((String[]) network.get(null))[2].contains("secret"));

        waitForText("Online (");
        // A confirmed sign-off empties the stored session (see SignOffTest), so the restart below
        // has no session to resume and must sign in from the remembered settings.
        press("Sign off");
        waitForText("Sign off?");
        press("OK");
        waitForText("User ID");
        restart();
        waitForText("Signing in alice");
        waitForText("Welcome alice");
    }
}
