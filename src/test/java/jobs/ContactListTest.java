/*
 * Watches the contact list change as bob signs in after alice, collapses and expands the Offline
 * group, and searches the list with keypad keys.
 */
package jobs;

import static javax.microedition.lcdui.Phone.key;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.MainController;
import unnamed.MenuGroupList;

/** The three groups, collapse and expand, keypad and letter key search, live presence. */
public class ContactListTest {

    @Test
    public void groupsSearchAndLivePresence() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        new Peer(server, "bob").signIn();
        // Rows read group header then members: bob moves from Offline into Online (1), leaving
        // Carol alone under Offline (1).
        waitForText("Online (1)\nBob\nOffline (1)\nCarol");

        select("Offline (1)");
        press("Collapse");
        waitFor("Carol hidden", () -> !text().contains("Carol"));
        select("Offline (1)");
        press("Expand");
        waitForText("Carol");

        select("Conversations (0)");
        // Three presses of key 2 step through its letters to the third, c, so with the
        // Conversations header selected the search lands on Carol.
        key('2');
        key('2');
        key('2');
        MenuGroupList list = (MenuGroupList) javax.microedition.lcdui.Phone.current();
        assertEquals("Carol", list.getLabel(list.getSelectedIndex()));
        // A keypad that delivers letter key codes searches for the letter itself.
        key('b');
        assertEquals("Bob", list.getLabel(list.getSelectedIndex()));
        // The session must not count as idle after these key presses.
        assertFalse(MainController.instance.session.isIdle());
    }
}
