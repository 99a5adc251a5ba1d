package ai.solsavia.code

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns plain Java/Kotlin values (arrays, collections, maps) into org.json values.
 */
object JsonConverter {

    /**
     * An array or collection as a JSONArray with each element wrapped; null for anything else.
     */
    fun toArray(src: Any?): JSONArray? {
        return when {
            src == null -> null
            src is JSONArray -> src
            // Null elements become JSONObject.NULL, so the array length matches the source.
            src is Collection<*> -> JSONArray().apply { src.forEach { put(wrap(it)) } }
            src.javaClass.isArray -> JSONArray().apply {
                val length = java.lang.reflect.Array.getLength(src)
                for (i in 0 until length) {
                    put(wrap(java.lang.reflect.Array.get(src, i)))
                }
            }
            else -> null
        }
    }

    /**
     * A value fit for JSONObject/JSONArray: JSON values, strings, numbers, booleans and chars as
     * they are, arrays and collections as JSONArray, maps as JSONObject, null as JSONObject.NULL,
     * anything else as its string; null when the conversion fails.
     */
    fun wrap(src: Any?): Any? {
        if (src == null) {
            return JSONObject.NULL
        }
        if (src is JSONArray || src is JSONObject || src == JSONObject.NULL) {
            return src
        }
        return try {
            when {
                src is Collection<*> || src.javaClass.isArray -> toArray(src)
                src is Map<*, *> -> JSONObject().apply {
                    // Null keys are skipped. Keys are stringified, so 1 and "1" both become "1"
                    // and the later one in iteration wins.
                    src.forEach { (key, value) -> if (key != null) put(key.toString(), wrap(value)) }
                }
                // Other numbers fall to toString, so a BigDecimal 1.5 becomes the string "1.5".
                src is Boolean || src is Byte || src is Char || src is Double || src is Float ||
                        src is Int || src is Long || src is Short || src is String -> src
                else -> src.toString()
            }
        } catch (e: Exception) {
            // A failure anywhere inside, such as a nested put rejecting a value, makes the whole
            // result null rather than partial.
            null
        }
    }
}
