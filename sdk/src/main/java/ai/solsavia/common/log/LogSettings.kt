/*
 * Public switches over the shared LogConfig flags. The two getters return LogConfig's derived
 * checks, not the raw fields that the setters write.
 */
package ai.solsavia.common.log

import ai.solsavia.code.LogConfig

fun setDebugEnabled(v: Boolean) {
    LogConfig.debugEnabled = v
}

fun setSuDebug(v: Boolean) {
    LogConfig.suDebug = v
}

fun isDebugEnabled(): Boolean {
    return LogConfig.isLoggable()
}

fun isDevDebugEnabled(): Boolean {
    return LogConfig.isDevDebug()
}
