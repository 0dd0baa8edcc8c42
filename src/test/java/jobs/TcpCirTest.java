/*
 * Starts a server with a TCP CIR listener, and the app with setting 123 of network 0 set to 2.
 * After alice signs in, the host and port stored in settings 5 and 6 must match the listener. A
 * message from bob must then reach alice's chat history. Finally, a socket the test opens itself
 * gets an OK for HELO and for PING.
 */
package jobs;

import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.start;
import static javax.microedition.lcdui.Phone.waitFor;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.ChatHistory;
import unnamed.Config;

/**
 * CIR channel TCP: the CP reply gives the CIR host and port, the client's HELO is answered,
 * a push on the socket makes it poll; PING is answered.
 */
public class TcpCirTest {

    @Test
    public void pushMakesItPoll() throws Exception {
        StandInServer server = new StandInServer(Peer.USERS);
        // Port 0 lets the listener take any free port; the number returned is what setting 6 must
        // hold as text.
        int cir = server.startCir(0);
        start(Peer.serve(server), "NS-0.123: 2");
        Peer bob = new Peer(server, "bob").signIn();
        signIn("alice", "secret");
        waitForText("Online (1)");
        assertEquals("localhost", Config.getStringSetting((short) 5));
        assertEquals(String.valueOf(cir), Config.getStringSetting((short) 6));
        // Gives the client time to open its CIR connection before bob's message, so that the
        // message is fetched after a push.
        Thread.sleep(2000);
        bob.send("SM", "SE=wv:bob DE=F RE=wv:alice MC=pushed");
        waitFor("the message, fetched after the push", () -> Arrays.asList(ChatHistory.loadMessages("bob")).contains(">>Bob: pushed"));

        try (Socket socket = new Socket("localhost", cir)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // writeUTF sends a two-byte length before the text, with the CRLF inside it, and
            // readUTF expects the same framing back. HELO carries the session id from setting 3.
            out.writeUTF("HELO " + Config.getStringSetting((short) 3) + "\r\n");
            assertTrue(in.readUTF().startsWith("OK"));
            out.writeUTF("PING\r\n");
            assertTrue(in.readUTF().startsWith("OK"));
        }
    }
}
