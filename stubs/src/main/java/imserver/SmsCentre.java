/*
 * Stand-in IM server (stubs/): the operator's SMS centre can't be had, so the server keeps a small
 * one. Phones (the sms:// stand-in, org.microemu.cldc.sms) connect over loopback TCP: "REG
 * <number>", then "SMS <address> <port> <T|B> <base64>" lines both ways. SMS to the server's own
 * number go to the IM server; others are passed on to the phone with that number.
 */
package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

final class SmsCentre {
    /** Text SMS hold 140 bytes, binary ones 128; longer messages go in parts of 130 / 116. */
    private static final int TEXT = 140, BINARY = 128, TEXT_PART = 130, BINARY_PART = 116;

    interface Receiver {
        void sms(String from, int port, boolean binary, String text);
    }

    private final String number;
    private final Receiver receiver;
    private final ServerSocket socket;
    private final Map<String, PrintWriter> phones = new ConcurrentHashMap<>();

    SmsCentre(String number, int port, Receiver receiver) throws IOException {
        this.number = number;
        this.receiver = receiver;
        socket = listen(port, this::serve);
    }

    /** A loopback server socket whose connections are each served on a thread of their own. */
    static ServerSocket listen(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    Thread t = new Thread(() -> handler.accept(connection));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
        return socket;
    }

    int port() {
        return socket.getLocalPort();
    }

    private void serve(Socket phone) {
        String own = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8), true);
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(" ");
                if (f[0].equals("REG")) {
                    own = f[1];
                    phones.put(own, out);
                } else if (f[0].equals("SMS") && own != null) {
                    byte[] payload = Base64.getDecoder().decode(f.length > 4 ? f[4] : "");
                    boolean binary = f[3].equals("B");
                    if (f[1].equals(number)) {
                        int end = payload.length;
                        while (end > 0 && payload[end - 1] == 0) {
                            end--;
                        }
                        receiver.sms(own, Integer.parseInt(f[2]), binary, new String(payload, 0, end, StandardCharsets.UTF_8));
                    } else if (phones.containsKey(f[1])) {
                        deliver(f[1], own, f[2], f[3], f.length > 4 ? f[4] : "");
                    }
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
        if (own != null) {
            phones.remove(own);
        }
    }

    private void deliver(String to, String from, String port, String kind, String base64) {
        PrintWriter out = phones.get(to);
        if (out != null) {
            synchronized (out) {
                out.println("SMS " + from + " " + port + " " + kind + " " + base64);
            }
        }
    }

    /** Sends a message from the server to a phone, in parts the client joins when it is long. */
    void send(String to, int port, boolean binary, String message) {
        for (String part : split(message, binary)) {
            deliver(to, number, String.valueOf(port), binary ? "B" : "T",
                    Base64.getEncoder().encodeToString(part.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * As the client splits its own: "WV12ML15 body" becomes "WV12ML15ab <first chunk>", "WV12ML15bb
     * <second chunk>", the body cut in chunks of 130 (binary 116) characters.
     */
    static List<String> split(String message, boolean binary) {
        List<String> parts = new ArrayList<>();
        if (message.getBytes(StandardCharsets.UTF_8).length <= (binary ? BINARY : TEXT)) {
            parts.add(message);
            return parts;
        }
        int space = message.indexOf(' ');
        String head = message.substring(0, space);
        String body = message.substring(space + 1);
        int size = binary ? BINARY_PART : TEXT_PART;
        int count = (body.length() + size - 1) / size;
        for (int i = 0; i < count; i++) {
            parts.add(head + (char) ('a' + i) + (char) ('a' + count - 1) + " "
                    + body.substring(i * size, Math.min(body.length(), (i + 1) * size)));
        }
        return parts;
    }
}
