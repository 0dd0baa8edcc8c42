package jobs;

import static javax.microedition.lcdui.Phone.fire;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.ChatHistory;
import unnamed.Config;
import unnamed.ScrollingTextItem;
import unnamed.TextLayout;

/**
 * Chat with a contact: send (SM) with its echo, a reply arrives by poll (NM, MD receipt),
 * the history trimmed past s.22 and long words wrapped, a send the server refuses shows its error
 * in the chat, a message with the chat closed lands in the conversations group.
 */
public class ChatTest {

    static void type(String text) {
        TextField input = null;
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) javax.microedition.lcdui.Phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                input = (TextField) form.get(i);
            }
        }
        input.setString(text);
    }

    /** The chat's message area. */
    static ScrollingTextItem history() {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) javax.microedition.lcdui.Phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ScrollingTextItem) {
                return (ScrollingTextItem) form.get(i);
            }
        }
        throw new AssertionError(javax.microedition.lcdui.Phone.text());
    }

    /** Opens the chat with a contact from the contact list. */
    static void openChat(String contact) throws Exception {
        select(contact);
        fire();
        waitForText("[Send]");
    }

    @Test
    public void chats() throws Exception {
        StandInServer server = Peer.serverAndApp();
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        openChat("Bob");
        type("hello bob");
        press("Send");
        waitForText("<<alice: hello bob");
        waitFor("bob gets it", () -> bob.poll().toString().contains("SE=wv:alice MC=\"hello bob\""));

        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=\"hi alice\"");
        waitForText(">>Bob: hi alice");
        waitFor("the receipt", () -> server.delivered("2"));

        // Past s.22 characters the oldest lines go, and what is left is shown from its top.
        Config.setInt((short) 22, 30);
        for (int i = 0; i < 20; i++) {
            type("m" + i);
            press("Send");
            waitForText("<<alice: m" + i + "\n");
        }
        assertFalse(history().traverse(Canvas.UP, 0, 0, new int[4]));
        Config.setInt((short) 22, 0);

        // A word too long for a line is broken into lines that fit.
        Font font = TextLayout.getCaptionFont();
        for (String line : TextLayout.wrapTextLines("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", font, 100)) {
            assertTrue(line, font.stringWidth(line) <= 100);
        }

        bob.send("OR", "");
        type("still there?");
        press("Send");
        waitForText("> The user is offline");

        press("Back");
        waitForText("Conversations (1)");
        bob.signIn().send("SM", "SE=wv:bob DE=F RE=wv:alice MC=later");
        waitFor("the message stored under the listed chat",
                () -> java.util.Arrays.asList(ChatHistory.loadMessages("bob")).contains(">>Bob: later"));
    }
}
