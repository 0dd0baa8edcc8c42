/*
 * Starts with setting 127 of network 0 set to 1 through the JAD override, which opens the retry
 * form instead of sign-in. The test checks the form's English text and commands, switches it to
 * Spanish, then presses Reintentar and expects the Spanish sign-in form.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A network whose setting 127 is 1 starts on the retry form; retry goes on to sign-in. */
public class RetryFormTest {

    @Test
    public void retryFormTogglesLanguageAndRetries() throws Exception {
        start("NS-0.127: 1");
        waitForText("No connection");
        String screen = text();
        assertTrue(screen, screen.contains("The network is not available"));
        assertTrue(screen, screen.contains("[Retry]") && screen.contains("[Quit]") && screen.contains("[Español]"));
        press("Español");
        waitForText("Sin conexión");
        assertTrue(text(), text().contains("[Reintentar]") && text().contains("[English]"));
        press("Reintentar");
        // Seeing Usuario rather than User ID shows that the language chosen on the retry form
        // carries over to the sign-in form.
        waitForText("Usuario");
    }
}
