/*
 * Starts the app from its JAD with no overrides. It checks that the first screen is a Form holding
 * the password and remember labels and the bracketed Sign in and Exit commands, and that NoLang
 * appears nowhere in the screen text.
 */
package jobs;

import static javax.microedition.lcdui.Phone.current;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The MIDlet starts from its JAD to the sign-in screen with real labels. */
public class StartTest {

    @Test
    public void startsToTheSignInScreen() throws Exception {
        start();
        waitForText("User ID");
        assertTrue(current() instanceof Form);
        String screen = text();
        assertTrue(screen, screen.contains("Password"));
        assertTrue(screen, screen.contains("Remember password"));
        assertTrue(screen, screen.contains("[Sign in]"));
        assertTrue(screen, screen.contains("[Exit]"));
        assertTrue(screen, !screen.contains("NoLang"));
    }
}
