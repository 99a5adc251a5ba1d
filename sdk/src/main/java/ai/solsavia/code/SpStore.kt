/*
 * Gives typed reads and writes on one private preferences file; each call looks the file up again
 * through the current Application, and any call made before an Application is known throws.
 */
package ai.solsavia.code

import ai.solsavia.common.utils.ContextUtils
import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own SharedPreferences file; writes use apply(), so they reach disk asynchronously.
 */
object SpStore {
    private const val PREFS_NAME = "em_sdk_prefs"

    fun prefs(): SharedPreferences {
        // Throwing here instead of returning null makes every getter and setter fail the same way
        // when no Application is set.
        val context = ContextUtils.getApplication() ?: throw IllegalStateException("no Application for SharedPreferences")
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getStringValue(key: String, defaultValue: String): String {
        // getString can return null for a key stored as null, so the elvis falls back to the
        // default.
        return prefs().getString(key, defaultValue) ?: defaultValue
    }

    fun getIntValue(key: String, defValue: Int): Int {
        return prefs().getInt(key, defValue)
    }

    fun getBooleanValue(key: String, defValue: Boolean): Boolean {
        return prefs().getBoolean(key, defValue)
    }

    fun getLongValue(key: String, defValue: Long): Long {
        return prefs().getLong(key, defValue)
    }

    fun putStringValue(key: String, value: String) {
        prefs().edit().putString(key, value).apply()
    }

    fun putIntValue(key: String, value: Int) {
        prefs().edit().putInt(key, value).apply()
    }

    fun putBooleanValue(key: String, value: Boolean) {
        prefs().edit().putBoolean(key, value).apply()
    }

    fun putLongValue(key: String, value: Long) {
        prefs().edit().putLong(key, value).apply()
    }
}
