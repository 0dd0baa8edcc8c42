/*
 * Signs in with bob online, sends the app to the background by confirming the Background prompt,
 * and takes SmsSyncClient.active as the sign that the app is in SMS mode. Messages from bob raise
 * the New message screen; Back keeps the app in the background, while Chat opens bob's chat and
 * leaves SMS mode. A final resume must bring back the contact list with SMS mode off.
 */
package jobs;

import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.resume;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.MainController;
import unnamed.SmsSyncClient;

/**
 * The app goes to the background from the contact list; an incoming message shows the
 * notification; back returns to the background, reply opens the chat; a resume brings the list.
 */
public class BackgroundTest {

    /**
     * Background is pressed twice: once on the contact list and once more on the screen asking
     * whether to keep running.
     */
    private static void toBackground() throws Exception {
        waitForText("[Background]");
        press("Background");
        waitForText("Keep running in the background?");
        press("Background");
        waitFor("SMS mode", () -> SmsSyncClient.active);
    }

    @Test
    public void runsInTheBackground() throws Exception {
        StandInServer server = Peer.serverAndApp();
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        toBackground();

        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=one");
        waitForText("New message");
        press("Back");
        waitFor("background again", () -> SmsSyncClient.active);

        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=two");
        waitForText("New message");
        press("Chat");
        waitForText(">>Bob: two");
        assertTrue("bob".equals(MainController.openChat.groupId) && !SmsSyncClient.active);

        press("Back");
        toBackground();
        resume();
        waitForText("Online (1)");
        assertTrue(!SmsSyncClient.active);
    }
}
