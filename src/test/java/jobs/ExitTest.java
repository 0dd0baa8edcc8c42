/*
 * Starts the app with no server, presses Exit on the sign-in form, then checks that the emulator
 * no longer runs an IM MIDlet and that MainController's static instance has been cleared.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mid.appl.wvim.IM;

import unnamed.MainController;

/** Exit on the sign-in screen destroys the MIDlet and the emulator ends it. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        waitForText("User ID");
        press("Exit");
        // The MIDlet ends some time after the press, so the test waits for this before it checks
        // the controller.
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof IM));
        assertNull(MainController.instance);
    }
}
