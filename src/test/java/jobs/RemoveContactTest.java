/*
 * Removes Carol from alice's contacts through the Remove command and its confirmation. It then
 * checks the notice, the offline group count dropping from 2 to 1, and that Carol is gone from the
 * screen text.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import org.junit.Test;

import imserver.StandInServer;

/** Remove a contact (LM RemoveNickList); it is gone from the list. */
public class RemoveContactTest {

    @Test
    public void removes() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        select("Carol");
        press("Remove");
        waitForText("Remove Carol from your contacts?");
        press("OK");
        waitForText("carol removed from your contacts");
        waitForText("Offline (1)");
        // Searches the whole screen text, not only the group, so Carol left anywhere on screen
        // fails the wait.
        waitFor("Carol gone", () -> !text().contains("Carol"));
    }
}
