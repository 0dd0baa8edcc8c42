/*
 * Deletes bob's conversation twice, once from the Conversations group of the contact list and once
 * from the open chat, and checks after each that ChatHistory holds no messages for bob. The
 * chatWithBob helper opens the chat, sends a line and waits for it to show.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.ChatHistory;

/** Delete a conversation from the list, and clear a chat from the chat screen. */
public class DeleteConversationTest {

    private static void chatWithBob(String text) throws Exception {
        ChatTest.openChat("Bob");
        ChatTest.type(text);
        press("Send");
        waitForText(text);
    }

    @Test
    public void deletesConversations() throws Exception {
        StandInServer server = Peer.serverAndApp();
        new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        chatWithBob("first");
        press("Back");
        waitForText("Conversations (1)");
        select("Bob");
        press("Delete chat");
        waitForText("Delete this conversation?");
        press("OK");
        waitForText("Conversations (0)");
        assertEquals(0, ChatHistory.loadMessages("bob").length);

        chatWithBob("second");
        press("Delete chat");
        waitForText("Delete this conversation?");
        press("OK");
        waitForText("Conversations (0)");
        // Unlike the first delete, the empty history is waited for, up to ten seconds, rather than
        // read once.
        waitFor("the chat cleared", () -> ChatHistory.loadMessages("bob").length == 0);
    }
}
