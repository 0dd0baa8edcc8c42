package jobs;

import static javax.microedition.lcdui.Phone.item;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;

/**
 * Connection mode SMS, then automatic, with the server's SMS number: sign in, contact list, send and receive,
 * long messages in parts both ways (also with two-byte letters), in text and in binary SMS.
 */
public class SmsTransportTest {

    static final String LONG = "This message is longer than one SMS can hold, so it travels in parts "
            + "that the other side joins again before it reads the request or the reply.";

    @Test
    public void signsInAndChatsBySms() throws Exception {
        StandInServer server = new StandInServer(Peer.USERS);
        System.setProperty("sms.centre", "localhost:" + server.startSms(0, "5550100"));
        start(Peer.serve(server), "NS-0.104: 5550100", "NS-0.105: 0");
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        ChatTest.openChat("Bob");

        ChatTest.type(LONG);
        press("Send");
        waitFor("bob gets the long message", () -> bob.poll().toString().contains(LONG));
        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=\"" + LONG + " (bob)\"");
        waitForText("(bob)");
        // Parts are cut by encoded size: letters of two bytes each.
        String accented = LONG.replace('e', '\u00e9');
        ChatTest.type(accented);
        press("Send");
        waitFor("bob gets the accented message", () -> bob.poll().toString().contains(accented));

        Config.setBoolean((short) 24, true);
        ChatTest.type("binary " + LONG);
        press("Send");
        waitFor("bob gets the binary one", () -> bob.poll().toString().contains("binary " + LONG));
        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=\"binary reply " + LONG + "\"");
        waitForText("binary reply");

        press("Back");
        waitForText("[Sign off]");
        press("Sign off");
        waitForText("Sign off?");
        press("OK");
        waitForText("User ID");
        press("Advanced settings");
        waitForText("Connection mode");
        ((ChoiceGroup) item("Connection mode")).setSelectedIndex(2, true);
        press("OK");
        waitForText("Settings saved");
        signIn("alice", "secret");
        waitForText("Online (1)");
        assertEquals(2, Config.getIntSetting((short) 105));
        // Automatic: the sign-in went by SMS, the session then goes on over HTTP.
        assertEquals(1, Config.getIntSetting((short) 34));
    }
}
