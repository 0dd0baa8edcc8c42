package jobs;

import java.util.ArrayList;
import java.util.List;

import imserver.StandInServer;

/** Another user of the stand-in server, played by the test through the server's own requests. */
final class Peer {
    /** The users every job test starts its server with. */
    static final String USERS = "alice: Alice; bob, carol\nbob: Bob; alice\ncarol: Carol; alice\ndave: Dave;\nerin: Erin;\nfrank: Frank;\n";

    private final StandInServer server;
    private final String user;
    private String session;
    private int transaction = 1;

    Peer(StandInServer server, String user) {
        this.server = server;
        this.user = user;
    }

    /** A stand-in server with these users, and the app started against it with the JAD overrides. */
    static StandInServer serverAndApp(String... overrides) throws Exception {
        StandInServer server = new StandInServer(USERS);
        String[] all = new String[overrides.length + 1];
        all[0] = serve(server);
        System.arraycopy(overrides, 0, all, 1, overrides.length);
        javax.microedition.lcdui.Phone.start(all);
        return server;
    }

    /** Starts a stand-in server on a free port; the JAD override that points the app at it. */
    static String serve(StandInServer server) throws Exception {
        server.start(0, "/wv");
        return "NS-0.103: http://localhost:" + server.port() + "/wv";
    }

    Peer signIn() {
        send("LR", "UI=wv:" + user + " PW= SH=(MD5)");
        String reply = send("LR", "UI=wv:" + user + " PW= DB=0123");
        session = reply.substring(reply.indexOf("SI=") + 3, reply.indexOf(' ', reply.indexOf("SI=")));
        send("UP", "UV=((UA,AV))");
        return this;
    }

    /** Sends one request of this type with these fields; the server's answer. */
    String send(String type, String fields) {
        String header = "WV12" + type + (transaction++) + (session == null ? " " : " SI=" + session + " ");
        return server.handle(header + fields);
    }

    /** The notifications waiting for this user. */
    List<String> poll() {
        List<String> list = new ArrayList<>();
        String[] messages = send("PO", "").split("&WV12");
        for (int i = 1; i < messages.length; i++) {
            list.add("WV12" + messages[i]);
        }
        return list;
    }
}
