/*
 * Opens Contact info for bob while he is online and checks the screen text for each label together
 * with its value.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import imserver.StandInServer;

/** The info panel shows display name, screen name, presence and client type. */
public class ContactInfoTest {

    @Test
    public void showsInfo() throws Exception {
        StandInServer server = Peer.serverAndApp();
        new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        select("Bob");
        press("Contact info");
        waitForText("Client type");
        // text() puts titles, items and commands a line each, so every check finds label and value
        // anywhere on the screen rather than side by side; the whole screen is the assertion
        // message.
        String screen = text();
        assertTrue(screen, screen.contains("Display name") && screen.contains("Bob"));
        assertTrue(screen, screen.contains("User ID") && screen.contains("bob"));
        assertTrue(screen, screen.contains("Presence") && screen.contains("Online"));
        assertTrue(screen, screen.contains("Mobile phone"));
    }
}
