/*
 * Saves the same chat with bob twice, then works through the saved-chats menu: a keypad search,
 * opening a chat read-only, a rename refused because the name is taken and then one accepted, and
 * a delete. The two helpers find the form's text field and run the save dialog. The count of saved
 * chats is read from the keys of NickListScreen.nickStore.
 */
package jobs;

import static javax.microedition.lcdui.Phone.current;
import static javax.microedition.lcdui.Phone.key;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.NickListScreen;
import unnamed.ScrollableMenu;

/**
 * Save a conversation under a unique name; saved chats: open read-only, rename, delete, keypad
 * search.
 */
public class SavedChatsTest {

    /**
     * Returns the first TextField on the current form. If there is none, it fails with the screen
     * text as the message, which shows what was on screen.
     */
    private static TextField field() {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError(text());
    }

    /**
     * Waits for the chat's Send command, opens Save chat, accepts the offered name with OK, and
     * waits for the confirmation, so each call adds one entry.
     */
    private static void saveChat() throws Exception {
        waitForText("[Send]");
        press("Save chat");
        waitForText("[Cancel]");
        press("OK");
        waitForText("Chat saved");
    }

    @Test
    public void savesAndManagesChats() throws Exception {
        StandInServer server = Peer.serverAndApp();
        new Peer(server, "bob").signIn();
        // Before sign-in, with none saved: a keypad key in the empty list finds nothing.
        waitForText("User ID");
        // Opened before sign-in while nothing is saved, so the key press below runs the search on
        // an empty list.
        press("Saved chats");
        waitFor("the saved chats", () -> current() instanceof ScrollableMenu);
        key('2');
        press("Back");
        signIn("alice", "secret");
        waitForText("Online (1)");
        ChatTest.openChat("Bob");
        ChatTest.type("hello bob");
        press("Send");
        waitForText("<<alice: hello bob");
        saveChat();
        // Saving the same chat a second time still adds an entry under a different name, so the
        // store holds two keys.
        saveChat();
        assertEquals(2, NickListScreen.nickStore.getKeys().length);

        waitForText("[Send]");
        press("Back");
        waitForText("[Saved chats]");
        press("Saved chats");
        waitFor("the saved chats", () -> current() instanceof ScrollableMenu && text().contains("Bob_2"));
        ScrollableMenu chats = (ScrollableMenu) current();
        // After two presses of key 2, the selection must be on Bob_2.
        key('2');
        key('2');
        assertEquals("Bob_2", chats.getLabel(chats.getSelectedIndex()));
        select("Bob_1");
        press("Chat");
        waitForText("<<alice: hello bob");
        // With no Send command on screen, the saved chat was opened read-only.
        assertFalse(text().contains("[Send]"));
        press("Back");

        waitForText("Bob_2");
        select("Bob_1");
        press("Rename");
        waitForText("[Cancel]");
        // Bob_2 already names the other saved chat, so this rename must be refused with the
        // taken-name notice.
        field().setString("Bob_2");
        press("OK");
        waitForText("That name is already taken");
        waitForText("Bob_2");
        select("Bob_1");
        press("Rename");
        waitForText("[Cancel]");
        field().setString("Talk");
        press("OK");
        waitForText("Saved chat renamed");
        waitForText("Talk");

        select("Talk");
        press("Delete");
        waitForText("Delete Talk?");
        press("OK");
        waitForText("Talk deleted");
        // Only Bob_2 remains in the store once Talk is deleted.
        waitFor("Talk gone", () -> NickListScreen.nickStore.getKeys().length == 1);
    }
}
