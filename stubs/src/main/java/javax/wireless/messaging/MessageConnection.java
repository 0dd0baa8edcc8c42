/*
 * Stand-in for the JSR 120 Wireless Messaging API (javax.wireless.messaging), which no package
 * registry serves. Only the members the app calls are here.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/** An sms:// connection: a client one sends to its address, a server one receives on its port. */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;

    Message receive() throws IOException, InterruptedIOException;

    void setMessageListener(MessageListener listener) throws IOException;
}
