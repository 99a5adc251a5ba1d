package ai.solsavia.common.log;

import ai.solsavia.code.LogConfig;

/**
 * Thin static accessors over LogConfig flags.
 */
public final class LogSettingsKt {
    public static final void setDebugEnabled(boolean v) {
        LogConfig.debugEnabled = v;
    }

    public static final void setSuDebug(boolean v) {
        LogConfig.suDebug = v;
    }

    /**
     * Reads LogConfig's loggable state, which need not equal the value set by setDebugEnabled.
     */
    public static final boolean isDebugEnabled() {
        return LogConfig.INSTANCE.isLoggable();
    }

    public static final boolean isDevDebugEnabled() {
        return LogConfig.INSTANCE.isDevDebug();
    }
}
