package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

/**
 * Error logs of caught exceptions: the message built by the caller plus the throwable, written
 * through the developer log.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Throwable throwable, StringBuilder message) {
        DevLogKt.logE(message.toString(), throwable);
    }

    /**
     * Appends prefix then message to the given builder, which is changed in place. For example,
     * "A: " and "b" log "A: b".
     */
    public static void log(StringBuilder builder, String prefix, String message, Throwable throwable) {
        log(throwable, builder.append(prefix).append(message));
    }
}
