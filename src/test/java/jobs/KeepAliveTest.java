package jobs;

import static javax.microedition.lcdui.Phone.pause;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.Config;

/** Idle while paused, the client sends KA; the server's AK sets its keep-alive time (s.31). */
public class KeepAliveTest {

    @Test
    public void keepAliveAppliesTheServersTimeout() throws Exception {
        StandInServer server = Peer.serverAndApp();
        signIn("alice", "secret");
        waitForText("Offline (");
        // A keep-alive time of two seconds, so the idle keep-alive falls due at once.
        Config.setInt((short) 31, 2);
        pause();
        waitFor("the server's keep-alive time", () -> Config.getIntSetting((short) 31) == StandInServer.KEEP_ALIVE);
    }
}
