/*
 * In bob's chat, picks the Wink emoticon and the Call me quick text, both of which are inserted
 * into the input, then saves typed text as a new quick text and deletes it from the quick text
 * list. Config.getQuickTexts shows the stored list after each change.
 */
package jobs;

import static javax.microedition.lcdui.Phone.current;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;
import unnamed.ScrollableMenu;

/** Insert an emoticon and a quick text; save the input as a quick text and delete it. */
public class EmoticonsAndQuickTextsTest {

    @Test
    public void insertsSavesAndDeletes() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        ChatTest.openChat("Bob");

        press("Emoticons");
        waitForText("Smile\nSad\nWink");
        select("Wink");
        press("OK");
        waitForText(";-)");

        press("Quick text");
        waitForText("Call me");
        select("Call me");
        press("OK");
        // The input then holds the emoticon followed by the quick text and a trailing space.
        waitForText(";-)Call me ");

        ChatTest.type("See you at six");
        press("Save quick text");
        waitForText("Quick texts updated");
        assertTrue(Arrays.asList(Config.getQuickTexts()).contains("See you at six"));

        waitForText("[Send]");
        press("Quick text");
        // The quick text list is a ScrollableMenu; the wait is needed before select, which casts
        // the current screen to that type.
        waitFor("the quick texts", () -> current() instanceof ScrollableMenu);
        select("See you at six");
        press("Delete");
        waitForText("Quick texts updated");
        waitFor("the quick text gone", () -> !Arrays.asList(Config.getQuickTexts()).contains("See you at six"));
        assertFalse(text().contains("See you at six"));
    }
}
