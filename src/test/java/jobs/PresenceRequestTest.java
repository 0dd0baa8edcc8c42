package jobs;

import static javax.microedition.lcdui.Phone.fire;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;

/**
 * Another user adds alice. With s.11 = 2 the request waits in the conversations group and
 * accept, from select or the chat command, sends RP; with s.11 = 1 the answer goes at once.
 */
public class PresenceRequestTest {

    @Test
    public void answersPresenceRequests() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (2)");
        Peer dave = new Peer(server, "dave").signIn();
        dave.send("LM", "CL=wv:dave/contacts AN=((Alice,wv:alice)) RL=T");
        waitForText("Conversations (1)");
        select("dave");
        fire();
        waitForText("Presence request");
        press("Accept");
        waitFor("dave sees alice", () -> dave.send("GP", "UI=wv:alice").contains("(wv:alice,((OS,T)"));

        // The chat command on a request answers it the same way.
        Peer erin = new Peer(server, "erin").signIn();
        erin.send("LM", "CL=wv:erin/contacts AN=((Alice,wv:alice)) RL=T");
        waitForText("erin");
        select("erin");
        press("Chat");
        waitForText("Presence request");
        press("Accept");
        waitFor("erin sees alice", () -> erin.send("GP", "UI=wv:alice").contains("(wv:alice,((OS,T)"));

        Config.setInt((short) 11, 1);
        Peer frank = new Peer(server, "frank").signIn();
        frank.send("LM", "CL=wv:frank/contacts AN=((Alice,wv:alice)) RL=T");
        waitFor("frank sees alice", () -> frank.send("GP", "UI=wv:alice").contains("(wv:alice,((OS,T)"));
    }
}
