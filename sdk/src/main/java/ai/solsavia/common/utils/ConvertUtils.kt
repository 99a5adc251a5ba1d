/*
 * Helpers that turn HTTP-style header maps into flat string maps and hand JSON conversion to
 * JsonConverter.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.JsonConverter

import org.json.JSONArray

class ConvertUtils private constructor() {

    companion object {
        @JvmStatic
        fun convertHeaderToMap(headers: Map<String, List<String>?>?): Map<String, String?>? {
            // Each header's values are joined with "#". For example, ["a","b"] becomes "a#b", and
            // a null list stays null. A null map returns null.
            return headers?.mapValues {
                it.value?.joinToString("#")
            }?.toMap()
        }

        @JvmStatic
        fun toArray(src: Any?): JSONArray? {
            return JsonConverter.toArray(src)
        }

        @JvmStatic
        fun wrap(src: Any?): Any? {
            return JsonConverter.wrap(src)
        }
    }
}
