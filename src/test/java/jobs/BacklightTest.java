package jobs;

import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import org.junit.Test;

import com.oz.mid.appl.wvim.IM;

/** With IdleTimeBeforeTurnOffBacklight at one minute, the worker flashes the backlight each minute. */
public class BacklightTest {

    @Test
    public void flashesEachInterval() throws Exception {
        start("IdleTimeBeforeTurnOffBacklight: 1");
        waitForText("User ID");
        waitFor("two wakes of the worker", 50, () -> IM.backlightCounter == 40);
        // The third wake reaches the interval, flashes and starts counting again.
        waitFor("the flash", 30, () -> IM.backlightCounter == 0);
    }
}
