/*
 * Presses About on the sign-in screen, waits until the about canvas is the current screen, then
 * presses key 5 on it and waits for the sign-in screen to come back; the MIDlet starts with the
 * JAD unchanged.
 */
package jobs;

import static javax.microedition.lcdui.Phone.current;
import static javax.microedition.lcdui.Phone.key;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import org.junit.Test;

import unnamed.AboutCanvas;

/** About opens the about canvas and any key returns to the sign-in screen. */
public class AboutTest {

    @Test
    public void aboutAndBack() throws Exception {
        start();
        waitForText("User ID");
        press("About");
        waitFor("the about canvas", () -> current() instanceof AboutCanvas);
        key('5');
        waitForText("User ID");
    }
}
