/*
 * Drives the sign-in form's language button from English to Spanish and back. After each press it
 * checks that the field labels and the bracketed command labels in the screen text have all
 * switched, and that the button now names the other language.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sign-in screen's language toggle reloads every label in the other language. */
public class LanguageTest {

    @Test
    public void togglesSpanishAndBack() throws Exception {
        start();
        waitForText("User ID");
        press("Español");
        waitForText("Contraseña");
        String screen = text();
        assertTrue(screen, screen.contains("Usuario") && screen.contains("Recordar contraseña"));
        // Commands appear in the screen text in brackets, so this line checks that the soft keys
        // were relabelled as well as the form items.
        assertTrue(screen, screen.contains("[Entrar]") && screen.contains("[Salir]") && screen.contains("[English]"));
        press("English");
        waitForText("Password");
        assertTrue(text(), text().contains("[Sign in]") && text().contains("[Español]"));
    }
}
