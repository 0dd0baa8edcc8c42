package jobs;

import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import java.util.Arrays;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.ChatHistory;
import unnamed.Config;

/** CIR channel SMS: HELO by SMS after sign-in; a wake-up SMS makes the client poll. */
public class SmsCirTest {

    @Test
    public void wakeUpSmsMakesItPoll() throws Exception {
        StandInServer server = new StandInServer(Peer.USERS);
        System.setProperty("sms.centre", "localhost:" + server.startSms(0, "5550100"));
        start(Peer.serve(server), "NS-0.104: 5550100", "NS-0.123: 1");
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        // Requests go over HTTP; only the wake-ups come by SMS.
        waitFor("HTTP transport with SMS CIR", () -> Config.getIntSetting((short) 34) == 1 && Config.isSmsCir());
        Thread.sleep(2000);
        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=wake");
        waitFor("the message, fetched after the wake-up", () -> Arrays.asList(ChatHistory.loadMessages("bob")).contains(">>Bob: wake"));
    }
}
