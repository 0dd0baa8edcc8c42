/*
 * Stand-in for the phone's SMS radio (stubs/): one loopback TCP link from this phone to the SMS
 * centre of the stand-in IM server. Lines: "REG <own number>", then "SMS <address> <port> <T|B>
 * <base64 payload>" both ways (the address is the destination going out, the sender coming in).
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Radio {
    private static Radio instance;

    private final PrintWriter out;
    /** listening connections by port */
    private final Map<Integer, SmsConnection> ports = new ConcurrentHashMap<>();

    static synchronized Radio get() throws IOException {
        if (instance == null) {
            instance = new Radio(System.getProperty("sms.centre", "localhost:7651"), System.getProperty("sms.number", "5550001"));
        }
        return instance;
    }

    private Radio(String centre, String number) throws IOException {
        int colon = centre.lastIndexOf(':');
        Socket socket = new Socket(centre.substring(0, colon), Integer.parseInt(centre.substring(colon + 1)));
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println("REG " + number);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] f = line.split(" ");
                    SmsConnection target = ports.get(Integer.valueOf(f[2]));
                    if (f[0].equals("SMS") && target != null) {
                        target.deliver(SmsMessage.of(f[3].equals("B"), Base64.getDecoder().decode(f[4])));
                    }
                }
            } catch (IOException e) {
                // the centre went away: no more messages
            }
            synchronized (Radio.class) {
                instance = null;
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void listen(int port, SmsConnection connection) {
        if (connection == null) {
            ports.remove(port);
        } else {
            ports.put(port, connection);
        }
    }

    synchronized void send(String address, int port, SmsMessage message) throws IOException {
        out.println("SMS " + address + " " + port + " " + (message.binary ? "B" : "T") + " "
                + Base64.getEncoder().encodeToString(message.payload));
        if (out.checkError()) {
            throw new IOException("SMS centre not reachable");
        }
    }
}
