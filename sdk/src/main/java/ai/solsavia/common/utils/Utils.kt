/*
 * Converts between Android Bundles, org.json JSONObjects and Kotlin maps, one key at a time.
 * json2Bundle chooses a typed Bundle setter by the runtime type of each JSON value, while json2Map
 * copies the values as they are. string2Map parses text first and then reuses json2Map. Each
 * converter returns null for null input, and JSON parsing errors are thrown to the caller rather
 * than caught.
 */
package ai.solsavia.common.utils

import android.os.Bundle

import org.json.JSONException
import org.json.JSONObject

class Utils {
    companion object{
        @JvmStatic
        @Throws(JSONException::class)
        fun bundle2Json(bundle: Bundle?): JSONObject? {
            // A null bundle yields null rather than an empty object; otherwise every key is copied
            // with its raw value, and org.json drops a key whose value is put as null.
            return bundle?.let {
                JSONObject().apply {
                    for (key in it.keySet()){
                        put(key,it.get(key));
                    }
                }
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun json2Bundle(json: JSONObject?):Bundle?{
            if (json == null) return null;
            val bundle = Bundle();
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Keys whose value is JSONObject.NULL are skipped entirely, so they are absent
                // from the Bundle instead of being stored as null.
                val value: Any = if (json.isNull(key)) continue else json[key]
                // Branches are tried in order, so a String always matches before the CharSequence
                // branch.
                when (value) {
                    is Byte -> {
                        bundle.putByte(key, value)
                    }
                    is String -> {
                        bundle.putString(key, value)
                    }
                    is Char -> {
                        bundle.putChar(key, value)
                    }
                    is Short -> {
                        bundle.putShort(key, value)
                    }
                    is Int -> {
                        bundle.putInt(key, value)
                    }
                    is Long -> {
                        bundle.putLong(key, value)
                    }
                    is Float -> {
                        bundle.putFloat(key, value)
                    }
                    is Double -> {
                        bundle.putDouble(key, value)
                    }
                    is CharSequence -> {
                        bundle.putCharSequence(key, value)
                    }
                    is ByteArray -> {
                        bundle.putByteArray(key, value)
                    }
                    else -> {
                        bundle.putString(key,value.toString());
                    }
                }
            }

            return bundle
        }

        @JvmStatic
        fun json2Map(jsonObject: JSONObject?): Map<String, Any?>? {
            if (jsonObject == null) return null;
            var map:HashMap<String, Any?> = HashMap();
            jsonObject.run {
                val keys = keys()
                while (keys.hasNext()){
                    val key = keys.next();
                    // opt returns JSONObject.NULL, not Kotlin null, for a JSON null, so such keys
                    // stay in the map with that marker object as the value.
                    val value = opt(key);
                    map.put(key, value);
                }
            }
            return map;
        }

        @JvmStatic
        fun string2Map(string: String):Map<String, Any?>? {
            // The JSONObject constructor throws JSONException on malformed text, so this never
            // returns null for a non-null string.
            return json2Map(JSONObject(string));
        }
    }
}
