/*
 * Stand-in for the JSR 120 Wireless Messaging API (javax.wireless.messaging), which no package
 * registry serves. Only the members the app calls are here.
 */
package javax.wireless.messaging;

/** An SMS whose payload is bytes. */
public interface BinaryMessage extends Message {

    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
