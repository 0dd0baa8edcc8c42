package jobs;

import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mid.appl.wvim.IM;

/** With no key pressed for the idle time (one minute here), the warning shows, then the app quits. */
public class IdleTimeoutTest {

    @Test
    public void warnsThenQuits() throws Exception {
        start("IdleTimeBeforeBackground: 1");
        waitForText("User ID");
        waitFor("the idle warning", 90, () -> text().contains("No activity"));
        waitFor("the MIDlet to quit", 30, () -> !(MIDletBridge.getCurrentMIDlet() instanceof IM));
    }
}
