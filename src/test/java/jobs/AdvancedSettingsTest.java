/*
 * Edits the Advanced settings form from the sign-in screen, saves it and reads the stored values
 * back through Config by setting number. A second visit clears SMS number and picks the CIR
 * channel choice that needs one, so OK is refused.
 */
package jobs;

import static javax.microedition.lcdui.Phone.item;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Config;

/** Advanced settings are saved; SMS CIR without an SMS number is refused. */
public class AdvancedSettingsTest {

    @Test
    public void savesAndRefusesSmsCirWithoutNumber() throws Exception {
        start();
        waitForText("User ID");
        press("Advanced settings");
        waitForText("Server address");
        ((TextField) item("Server address")).setString("http://localhost:9/im");
        ((ChoiceGroup) item("Connection mode")).setSelectedIndex(2, true);
        ((ChoiceGroup) item("CIR channel")).setSelectedIndex(2, true);
        ((ChoiceGroup) item("Login transaction")).setSelectedIndex(1, true);
        press("OK");
        waitForText("Settings saved");
        // Settings 103, 105, 123 and 126 are checked against the server address, connection mode,
        // CIR channel and login transaction just set on the form.
        assertEquals("http://localhost:9/im", Config.getStringSetting((short) 103));
        assertEquals(2, Config.getIntSetting((short) 105));
        assertEquals(2, Config.getIntSetting((short) 123));
        assertEquals(1, Config.getIntSetting((short) 126));


        waitForText("User ID");
        press("Advanced settings");
        waitForText("Server address");
        ((TextField) item("SMS number")).setString("");
        ((ChoiceGroup) item("CIR channel")).setSelectedIndex(1, true);
        press("OK");
        waitForText("Please fill in SMS number");
        // The refused save leaves CIR channel at the value 2 stored by the first save.
        assertEquals(2, Config.getIntSetting((short) 123));
    }
}
