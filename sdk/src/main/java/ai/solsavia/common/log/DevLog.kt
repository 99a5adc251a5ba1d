/*
 * Developer log helpers that write to Android Log under the tag "EM: " at debug, info, warn and
 * error levels. Each one does nothing unless LogConfig.isDevLogEnabled() returns true. Two
 * overloads pass a throwable to Log for stack output. The throwable-only logE turns its throwable
 * into text with getStackTraceString.
 */
package ai.solsavia.common.log

import ai.solsavia.code.LogConfig

import android.util.Log

fun logD(message: String) {
    if (LogConfig.isDevLogEnabled()) {
        Log.d("EM: ", message)
    }
}

fun logE(message: String) {
    if (LogConfig.isDevLogEnabled()) {
        Log.e("EM: ", message)
    }
}

fun logI(message: String) {
    if (LogConfig.isDevLogEnabled()) {
        Log.i("EM: ", message)
    }
}

fun logW(message: String) {
    if (LogConfig.isDevLogEnabled()) {
        Log.w("EM: ", message)
    }
}

fun logE(message: String, throwable: Throwable) {
    if (LogConfig.isDevLogEnabled()) {
        Log.e("EM: ", message, throwable)
    }
}

fun logW(message: String, throwable: Throwable) {
    if (LogConfig.isDevLogEnabled()) {
        Log.w("EM: ", message, throwable)
    }
}

fun logE(throwable: Throwable) {
    if (LogConfig.isDevLogEnabled()) {
        Log.e("EM: ", Log.getStackTraceString(throwable))
    }
}
