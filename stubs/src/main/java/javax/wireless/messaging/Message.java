/*
 * Stand-in for the JSR 120 Wireless Messaging API (javax.wireless.messaging), which no package
 * registry serves. Only the members the app calls are here.
 */
package javax.wireless.messaging;

/** One SMS, text or binary. */
public interface Message {
}
