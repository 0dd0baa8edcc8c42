/*
 * Blocks bob from the contact list and unblocks him from his chat screen, each time asking the
 * server through bob's GP request how alice's presence looks to him.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.BuddyList;

/** Block a contact from the list and unblock it from its chat (BE); while blocked, bob sees alice offline. */
public class BlockTest {

    @Test
    public void blocksAndUnblocks() throws Exception {
        StandInServer server = Peer.serverAndApp();
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        select("Bob");
        press("Block");
        waitForText("Block Bob?");
        press("OK");
        waitForText("bob blocked");
        assertTrue(BuddyList.isBlocked("bob"));
        // While alice blocks him, bob's presence query returns alice with OS set to F.
        assertTrue(bob.send("GP", "UI=wv:alice").contains("(wv:alice,((OS,F)))"));

        // The block confirmation must give way to the contact list before the chat can be opened
        // from it.
        waitForText("[Add contact]");
        ChatTest.openChat("Bob");
        press("Unblock");
        waitForText("Unblock Bob?");
        press("OK");
        waitForText("bob unblocked");
        assertFalse(BuddyList.isBlocked("bob"));
        // Unblocking may reach the server later, so the query is repeated until OS reads T.
        waitFor("alice visible again", () -> bob.send("GP", "UI=wv:alice").contains("(wv:alice,((OS,T)"));
    }
}
