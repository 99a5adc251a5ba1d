package ai.solsavia.code

/**
 * Log switches: debugEnabled is the app's (or the server's) log switch for the "EM" logs,
 * suDebug the SDK developers' switch, which also turns on the "EM: " developer logs.
 */
object LogConfig {
    @JvmField
    @Volatile
    var debugEnabled: Boolean = false

    @JvmField
    @Volatile
    var suDebug: Boolean = false

    /**
     * Depends on suDebug only; debugEnabled has no effect on this or on isDevDebug.
     */
    fun isDevLogEnabled(): Boolean = suDebug

    /**
     * Same result as isLoggable.
     */
    fun isSLogEnabled(): Boolean = isLoggable()

    // Either switch makes the SDK loggable.
    fun isLoggable(): Boolean = debugEnabled || suDebug

    fun isDevDebug(): Boolean = suDebug
}
