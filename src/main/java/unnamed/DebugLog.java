/*
 * Formats a message and a throwable into one line tagged [EXCEPTION].
 */
package unnamed;

public final class DebugLog {

    public static final void logException(String message, Throwable throwable) {
        new StringBuffer().append("[EXCEPTION] ").append(message).append(": ").append(throwable).append("\n").toString();
    }
}
