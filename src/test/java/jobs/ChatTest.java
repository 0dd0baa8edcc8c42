package jobs;

import static javax.microedition.lcdui.Phone.fire;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.ChatHistory;

/**
 * J18: chat with a contact: send (SM) with its echo, a reply arrives by poll (NM, MD receipt),
 * a send the server refuses shows its error in the chat, a message with the chat closed lands in
 * the conversations group.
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
