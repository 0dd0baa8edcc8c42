/*
 * Stand-in IM server (stubs/): the IM gateway the client talks to can't be had, so this small
 * server keeps accounts, sessions, contact lists, presence, block lists and queued notifications,
 * and answers the client's requests over HTTP POST. Sign-in is a plain
 * stand-in: a known user id gets the MD5 challenge and its digest reply is accepted unchecked.
 *
 * It also keeps an SMS centre for the phones' sms:// stand-in (requests by SMS, joined from parts,
 * answered by SMS, notifications pushed by SMS to sessions signed in by SMS, SMS CIR wake-ups) and
 * a TCP CIR port (HELO / OK, a push when a session's queue grows, PING / OK).
 *
 * java -cp stubs/target/wvim-stubs-1.0.jar imserver.StandInServer [--port N] [--users FILE]
 *      [--path P] [--sms-port N] [--sms-number NUMBER] [--cir-port N]
 */
package imserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

    /** Seconds of keep-alive the server asks for (the client keeps 301..604799). */
    public static final int KEEP_ALIVE = 600;

    static final class User {
        final String id;
        final String name;
        /** address (user id) to the display name this user gave it */
        final Map<String, String> contacts = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        /** users allowed to see this user's presence */
        final Set<String> allowed = new LinkedHashSet<>();
        /** presence requests not yet delivered */
        final Set<String> requests = new LinkedHashSet<>();
        String availability = "AV";
        String statusText = "";
        String clientType = "MP";

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Session {
        final String id;
        final User user;
        final List<Wire> queue = new ArrayList<>();
        /** Set when the session signed in by SMS: its phone, port and kind of SMS. */
        String smsNumber;
        int smsPort;
        boolean smsBinary;
        /** The phone that asked for SMS wake-ups (SMS CIR). */
        String wakeNumber;
        /** The session's TCP CIR socket. */
        DataOutputStream cir;

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Ids of the messages whose receipt (MD) came back. */
    private final Set<String> delivered = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();
    /** Server transaction ids stay above the client's (1..999), so they never match its own. */
    private long nextTransaction = 100000;
    private long nextMessageId = 1;
    private HttpServer http;
    private SmsCentre centre;
    private ServerSocket cirSocket;
    /** Parts of SMS requests not yet complete, by phone and header. */
    private final Map<String, String[]> parts = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = 7650;
        String usersFile = "stubs/users.txt";
        String path = "/wv";
        int smsPort = 7651;
        String smsNumber = "5550100";
        int cirPort = 7652;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--users")) {
                usersFile = args[i + 1];
            } else if (args[i].equals("--path")) {
                path = args[i + 1];
            } else if (args[i].equals("--sms-port")) {
                smsPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--sms-number")) {
                smsNumber = args[i + 1];
            } else if (args[i].equals("--cir-port")) {
                cirPort = Integer.parseInt(args[i + 1]);
            }
        }
        StandInServer server = new StandInServer(new String(Files.readAllBytes(new File(usersFile).toPath()), StandardCharsets.UTF_8));
        server.start(port, path);
        System.out.println("stand-in IM server on http://localhost:" + server.port() + path);
        System.out.println("SMS centre on localhost:" + server.startSms(smsPort, smsNumber) + ", server number " + smsNumber);
        System.out.println("TCP CIR on localhost:" + server.startCir(cirPort));
    }

    /**
     * Users, one a line: "id: Display name; contact, contact". Contacts listed here see each
     * other's presence from the start.
     */
    public StandInServer(String userLines) {
        for (String line : userLines.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String id = line.substring(0, line.indexOf(':')).trim().toLowerCase();
            String[] rest = line.substring(line.indexOf(':') + 1).split(";", 2);
            User user = new User(id, rest[0].trim());
            users.put(id, user);
            if (rest.length > 1) {
                for (String contact : rest[1].split(",")) {
                    if (!contact.trim().isEmpty()) {
                        user.contacts.put(contact.trim().toLowerCase(), null);
                    }
                }
            }
        }
        for (User user : users.values()) {
            for (Map.Entry<String, String> c : user.contacts.entrySet()) {
                User other = users.get(c.getKey());
                c.setValue(other == null ? c.getKey() : other.name);
                if (other != null) {
                    other.allowed.add(user.id);
                }
            }
        }
    }

    public void start(int port, String path) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(path, this::exchange);
        http.start();
    }

    /** Whether the receipt of this message id came back. */
    public synchronized boolean delivered(String messageId) {
        return delivered.contains(messageId);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts the SMS centre on this port (0: any); its port. */
    public int startSms(int port, String number) throws IOException {
        centre = new SmsCentre(number, port, this::sms);
        return centre.port();
    }

    /** Starts the TCP CIR port (0: any); its port. */
    public int startCir(int port) throws IOException {
        cirSocket = SmsCentre.listen(port, this::cir);
        return cirSocket.getLocalPort();
    }

    /** One CIR socket: "HELO <session id>" ties it to the session, "PING" is answered. */
    private void cir(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String line = in.readUTF().trim();
                if (line.startsWith("HELO ")) {
                    synchronized (this) {
                        Session session = sessions.get(line.substring(5).trim());
                        if (session == null) {
                            socket.close();
                            return;
                        }
                        session.cir = out;
                    }
                }
                synchronized (this) {
                    out.writeUTF("OK\r\n");
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** An SMS to the server's number: a HELO for SMS CIR, or a request (or part of one). */
    private void sms(String from, int port, boolean binary, String text) {
        Session origin = new Session(null, null);
        origin.smsNumber = from;
        origin.smsPort = port;
        origin.smsBinary = binary;
        String request;
        synchronized (this) {
            if (text.startsWith("HELO ")) {
                Session session = sessions.get(text.substring(5).trim());
                if (session != null) {
                    session.wakeNumber = from;
                }
                System.out.println("> sms " + from + ":" + port + " " + text);
                return;
            }
            Wire header = Wire.parse(text);
            if (header.parts.length() == 2) {
                String key = from + " " + header.type + header.transaction;
                String[] got = parts.get(key);
                if (got == null) {
                    got = new String[header.parts.charAt(1) - 'a' + 1];
                    parts.put(key, got);
                }
                got[header.parts.charAt(0) - 'a'] = Wire.body(text);
                StringBuilder joined = new StringBuilder("WV12" + header.type + header.transaction + " ");
                for (String part : got) {
                    if (part == null) {
                        return;
                    }
                    joined.append(part);
                }
                parts.remove(key);
                request = joined.toString();
            } else {
                request = text;
            }
        }
        String reply = handle(request, origin);
        System.out.println("> sms " + from + ":" + port + " " + request + "\n< " + reply);
        if (!reply.isEmpty()) {
            centre.send(from, port, binary, reply);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String request = new String(body.toByteArray(), StandardCharsets.UTF_8);
        String reply = handle(request);
        System.out.println("> " + request + "\n< " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request; an empty answer means there is nothing to send back. */
    public String handle(String request) {
        return handle(request, null);
    }

    /** smsOrigin: the phone, port and kind of SMS a request came by, null over HTTP. */
    private synchronized String handle(String request, Session smsOrigin) {
        Wire req = Wire.parse(request);
        if (req.type.equals("LR")) {
            return login(req, smsOrigin).toString();
        }
        Session session = sessions.get(req.get("SI"));
        if (session == null) {
            return reply(req, "ST", req.get("SI"), "604").toString();
        }
        User me = session.user;
        switch (req.type) {
            case "SQ":
                return reply(req, "QS", session.id, "200").toString();
            case "CP":
                Wire pc = reply(req, "PC", session.id, "200");
                return (cirSocket == null ? pc : pc.put("TA", "localhost").put("TP", String.valueOf(cirSocket.getLocalPort()))).toString();
            case "GL":
                return reply(req, "LG", session.id, "200").put("DC", "wv:" + me.id + "/contacts").toString();
            case "LM":
                return contactList(req, session).toString();
            case "UP":
                return updatePresence(req, session).toString();
            case "GP":
                return presence(req, session, "PG").toString();
            case "PS":
                return presence(req, session, "SP").toString();
            case "GB":
                Wire bg = reply(req, "BG", session.id, "200");
                return (me.blocked.isEmpty() ? bg : bg.put("BL", addresses(me.blocked))).toString();
            case "BE":
                return block(req, session).toString();
            case "SM":
                return sendMessage(req, session).toString();
            case "PO":
                return poll(req, session);
            case "RP":
                return answerRequest(req, session).toString();
            case "KA":
                return reply(req, "AK", session.id, null).put("KA", String.valueOf(KEEP_ALIVE)).toString();
            case "OR":
                sessions.remove(session.id);
                notifyWatchers(me);
                return reply(req, "ST", session.id, "200").toString();
            case "ST":
                return "";
            case "MD":
                delivered.add(req.get("MI"));
                return reply(req, "ST", session.id, "200").toString();
            default:
                return reply(req, "ST", session.id, "400").toString();
        }
    }

    private Wire login(Wire req, Session smsOrigin) {
        User user = users.get(bare(req.get("UI")));
        if (user == null) {
            return new Wire("RL", req.transaction).put("ST", "531");
        }
        // The client sends its digest answer in the DB field.
        if (isEmpty(req.get("DB"))) {
            byte[] nonce = new byte[8];
            random.nextBytes(nonce);
            StringBuilder hex = new StringBuilder();
            for (byte b : nonce) {
                hex.append(String.format("%02x", b));
            }
            return new Wire("RL", req.transaction).put("ST", "401").put("NO", hex.toString()).put("DI", "MD5");
        }
        Session session = new Session("s" + Long.toString(Math.abs(random.nextLong()), 36), user);
        if (smsOrigin != null) {
            session.smsNumber = smsOrigin.smsNumber;
            session.smsPort = smsOrigin.smsPort;
            session.smsBinary = smsOrigin.smsBinary;
        }
        sessions.put(session.id, session);
        for (String requester : user.requests) {
            queue(session, new Wire("PR", "").put("UI", "wv:" + requester));
        }
        user.requests.clear();
        notifyWatchers(user);
        return new Wire("RL", req.transaction).put("SI", session.id).put("ST", "200").put("KA", String.valueOf(KEEP_ALIVE));
    }

    private Wire contactList(Wire req, Session session) {
        User me = session.user;
        List<Object> add = req.list("AN");
        if (add != null) {
            for (Object entry : add) {
                List<?> pair = (List<?>) entry;
                String id = bare((String) pair.get(1));
                User other = users.get(id);
                if (other == null) {
                    return reply(req, "ML", session.id, "531");
                }
                boolean added = !me.contacts.containsKey(id);
                me.contacts.put(id, (String) pair.get(0));
                if (added && !other.allowed.contains(me.id)) {
                    other.requests.add(me.id);
                    for (Session s : sessionsOf(other)) {
                        queue(s, new Wire("PR", "").put("UI", "wv:" + me.id));
                        other.requests.remove(me.id);
                    }
                }
            }
        }
        List<Object> remove = req.list("RN");
        if (remove != null) {
            for (Object address : remove) {
                me.contacts.remove(bare((String) address));
            }
        }
        Wire ml = reply(req, "ML", session.id, "200");
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> c : me.contacts.entrySet()) {
            list.add(Wire.of(c.getValue(), "wv:" + c.getKey()));
        }
        return list.isEmpty() ? ml : ml.put("UN", list);
    }

    private Wire updatePresence(Wire req, Session session) {
        User me = session.user;
        List<Object> values = req.list("UV");
        if (values != null) {
            for (Object entry : values) {
                List<?> pair = (List<?>) entry;
                String key = (String) pair.get(0);
                Object value = pair.get(pair.size() - 1);
                if (key.equals("UA")) {
                    me.availability = (String) value;
                } else if (key.equals("ST")) {
                    me.statusText = (String) value;
                } else if (key.equals("CF") && value instanceof List) {
                    for (Object info : (List<?>) value) {
                        if (info instanceof List && "CT".equals(((List<?>) info).get(0))) {
                            me.clientType = (String) ((List<?>) info).get(1);
                        }
                    }
                }
            }
        }
        notifyWatchers(me);
        return reply(req, "ST", session.id, "200");
    }

    private Wire presence(Wire req, Session session, String replyType) {
        User me = session.user;
        List<Object> list = new ArrayList<>();
        if (req.get("UI") != null) {
            list.add(presenceOf(bare(req.get("UI")), me));
        } else {
            for (String id : me.contacts.keySet()) {
                list.add(presenceOf(id, me));
            }
        }
        Wire reply = reply(req, replyType, session.id, "200");
        return list.isEmpty() ? reply : reply.put("PR", list);
    }

    private Wire block(Wire req, Session session) {
        User me = session.user;
        String blockedId = req.get("BL") != null ? bare(req.get("BL")) : null;
        String unblockedId = req.get("UU") != null ? bare(req.get("UU")) : null;
        if (blockedId != null) {
            me.blocked.add(blockedId);
        }
        if (unblockedId != null) {
            me.blocked.remove(unblockedId);
        }
        notifyWatchers(me);
        return reply(req, "ST", session.id, "200");
    }

    private Wire sendMessage(Wire req, Session session) {
        User me = session.user;
        User to = users.get(bare(req.get("RE")));
        if (to == null) {
            return reply(req, "ST", session.id, "531");
        }
        List<Session> targets = sessionsOf(to);
        if (targets.isEmpty() || to.blocked.contains(me.id)) {
            return reply(req, "ST", session.id, "533");
        }
        for (Session s : targets) {
            queue(s, new Wire("NM", "").put("SE", "wv:" + me.id).put("MC", req.get("MC")).put("MI", String.valueOf(nextMessageId++)));
        }
        return reply(req, "ST", session.id, "200");
    }

    private String poll(Wire req, Session session) {
        StringBuilder sb = new StringBuilder(reply(req, "ST", session.id, "200").toString());
        for (Wire w : session.queue) {
            sb.append('&').append(w);
        }
        session.queue.clear();
        return sb.toString();
    }

    private Wire answerRequest(Wire req, Session session) {
        User me = session.user;
        String requester = bare(req.get("UI"));
        if ("T".equals(req.get("AC"))) {
            me.allowed.add(requester);
        } else {
            me.allowed.remove(requester);
        }
        User other = users.get(requester);
        if (other != null) {
            for (Session s : sessionsOf(other)) {
                if (other.contacts.containsKey(me.id)) {
                    queue(s, new Wire("PN", "").put("PR", Wire.of(presenceOf(me.id, other))));
                }
            }
        }
        return reply(req, "ST", session.id, "200");
    }

    /** Tells every signed-on user that has this user in its list what it may now see of it. */
    private void notifyWatchers(User user) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.user.contacts.containsKey(user.id)) {
                queue(s, new Wire("PN", "").put("PR", Wire.of(presenceOf(user.id, s.user))));
            }
        }
    }

    /** (address, attributes) of one user as the watcher may see it. */
    private List<Object> presenceOf(String id, User watcher) {
        User user = users.get(id);
        boolean visible = user != null && !sessionsOf(user).isEmpty() && user.allowed.contains(watcher.id)
                && !user.blocked.contains(watcher.id);
        List<Object> attributes = Wire.of(Wire.of("OS", visible ? "T" : "F"));
        if (visible) {
            attributes.add(Wire.of("UA", user.availability));
            attributes.add(Wire.of("CF", Wire.of(Wire.of("CT", user.clientType))));
        }
        return Wire.of("wv:" + id, attributes);
    }

    private List<Session> sessionsOf(User user) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.user == user) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * A notification for the session: sent at once by SMS to a session signed in by SMS, else
     * queued for its next poll, with a wake-up by SMS (SMS CIR) or on its CIR socket.
     */
    private void queue(Session session, Wire notification) {
        Wire w = new Wire(notification.type, String.valueOf(nextTransaction++));
        w.put("SI", session.id);
        w.fields.putAll(notification.fields);
        if (session.smsNumber != null && centre != null) {
            centre.send(session.smsNumber, session.smsPort, session.smsBinary, w.toString());
            return;
        }
        session.queue.add(w);
        if (session.wakeNumber != null && centre != null) {
            System.out.println("< sms " + session.wakeNumber + ":3716 WAKE");
            centre.send(session.wakeNumber, 3716, false, "WAKE");
        }
        if (session.cir != null) {
            try {
                session.cir.writeUTF("NEW\r\n");
                session.cir.flush();
            } catch (IOException e) {
                session.cir = null;
            }
        }
    }

    private static Wire reply(Wire req, String type, String sessionId, String status) {
        Wire w = new Wire(type, req.transaction);
        if (sessionId != null) {
            w.put("SI", sessionId);
        }
        return status == null ? w : w.put("ST", status);
    }

    private static List<Object> addresses(Set<String> ids) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) {
            list.add("wv:" + id);
        }
        return list;
    }

    /** "wv:Alice" to "alice". */
    static String bare(String address) {
        if (address == null) {
            return "";
        }
        return (address.startsWith("wv:") ? address.substring(3) : address).toLowerCase();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
