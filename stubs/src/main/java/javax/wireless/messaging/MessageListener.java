/*
 * Stand-in for the JSR 120 Wireless Messaging API (javax.wireless.messaging), which no package
 * registry serves. Only the members the app calls are here.
 */
package javax.wireless.messaging;

/** Told when an SMS waits on a connection. */
public interface MessageListener {

    void notifyIncomingMessage(MessageConnection conn);
}
