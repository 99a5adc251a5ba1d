/*
 * Follows the same pattern as the developer logs but uses the tag "EM" without the colon and is
 * gated by LogConfig.isSLogEnabled(), so this output can be switched on independently. It has no
 * warn overload that takes a throwable.
 */
package ai.solsavia.common.log

import ai.solsavia.code.LogConfig

import android.util.Log

fun sLogD(message: String) {
    if (LogConfig.isSLogEnabled()) {
        Log.d("EM", message)
    }
}

fun sLogE(message: String) {
    if (LogConfig.isSLogEnabled()) {
        Log.e("EM", message)
    }
}

fun sLogI(message: String) {
    if (LogConfig.isSLogEnabled()) {
        Log.i("EM", message)
    }
}

fun sLogW(message: String) {
    if (LogConfig.isSLogEnabled()) {
        Log.w("EM", message)
    }
}

fun sLogE(message: String, throwable: Throwable) {
    if (LogConfig.isSLogEnabled()) {
        Log.e("EM", message, throwable)
    }
}

fun sLogE(throwable: Throwable) {
    if (LogConfig.isSLogEnabled()) {
        Log.e("EM", Log.getStackTraceString(throwable))
    }
}
