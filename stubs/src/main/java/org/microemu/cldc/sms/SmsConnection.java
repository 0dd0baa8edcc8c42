/*
 * Stand-in for the phone's SMS radio (stubs/): the MessageConnection an "sms://" URL opens.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

final class SmsConnection implements MessageConnection {
    private final Radio radio;
    private final String address;
    private final int port;
    private final LinkedBlockingQueue<SmsMessage> inbox = new LinkedBlockingQueue<>();
    private volatile MessageListener listener;

    SmsConnection(Radio radio, String address, int port) {
        this.radio = radio;
        this.address = address;
        this.port = port;
        if (address.isEmpty()) {
            radio.listen(port, this);
        }
    }

    void deliver(SmsMessage message) {
        inbox.add(message);
        MessageListener l = listener;
        if (l != null) {
            new Thread(() -> l.notifyIncomingMessage(this)).start();
        }
    }

    /**
     * Unknown types give a text message here, unlike JSR 120, which throws
     * IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return SmsMessage.of(BINARY_MESSAGE.equals(type), new byte[0]);
    }

    public void send(Message msg) throws IOException {
        radio.send(address, port, (SmsMessage) msg);
    }

    /**
     * On a client connection this just blocks, where JSR 120 throws IOException.
     */
    public Message receive() throws IOException {
        try {
            return inbox.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
        if (address.isEmpty()) {
            radio.listen(port, null);
        }
    }
}
