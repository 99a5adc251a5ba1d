/*
 * Provides loose comparisons and an emptiness check on untyped values, plus a helper that gives
 * the epoch time a number of days, weeks or months before now. The extension functions are members
 * of Util, so callers need a Util receiver such as the shared `instance` in scope to use them.
 */
package ai.solsavia.code

import org.json.JSONArray
import java.util.Calendar

internal class CommonUtils {

    class Util {

        fun Any?.isNotEmpty(): Boolean {
            // Null counts as empty, and so does any value whose toString() is "".
            return !this?.toString().isNullOrEmpty()
        }

        fun Any?.looseEquals(other: Any?): Boolean {
            return try {
                if (this is Number) {
                    // A Number matches by numeric value, so 5 equals "5.0"; a non-numeric other
                    // throws NumberFormatException and the catch yields false.
                    this.toDouble() == other.toString().toDouble()
                } else {
                    this.toString() == other.toString()
                }
            } catch (ignored: Exception) {
                false
            }
        }

        fun Any?.containsValue(other: Any?): Boolean {
            // A null receiver or a null other yields false.
            return this?.takeIf { other != null }?.let {
                if (it is JSONArray) {
                    (0 until it.length()).any { i -> it.optString(i) == other.toString() }
                } else{
                    it.toString().contains(other.toString())
                }
            } ?: false
        }

        fun getMillisAgo(eventTimeOffset: Int, unit: String): Long {
            val calendar = Calendar.getInstance()
            // An unrecognised unit leaves the calendar untouched, so the current time is returned.
            when (unit) {
                "Days" -> calendar.add(Calendar.DATE, -eventTimeOffset)
                "Weeks" -> calendar.add(Calendar.DATE, -eventTimeOffset * 7)
                "Month" -> calendar.add(Calendar.MONTH, -eventTimeOffset)
            }
            return calendar.timeInMillis
        }


    }

    companion object {
        val instance = Util()
    }
}
