package ai.solsavia.code;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static ai.solsavia.common.log.SLogKt.sLogW;

/**
 * Checks event and user properties: keys must be non-empty and must not start with the reserved
 * prefix (unless listed in allowedReservedKeys); values must be strings, numbers, booleans or
 * JSON arrays / objects.
 */
public final class PropertyValidator {
    private static final String TAG = PropertyValidator.class.getSimpleName() + ": ";

    private PropertyValidator() {
    }

    /**
     * @return true when every property is valid; null or empty properties are valid
     */
    public static boolean validate(JSONObject properties, String reservedPrefix, Set<String> allowedReservedKeys) {
        // Empty properties never enter the loop and are valid too.
        if (properties == null) {
            return true;
        }
        try {
            Iterator<String> keys = properties.keys();
            // Stops at the first invalid key, so later keys are not checked or logged.
            while (keys.hasNext()) {
                String key = keys.next();
                if (TextUtils.isEmpty(key)) {
                    sLogW(TAG + "property key is empty");
                    return false;
                }
                // An empty prefix turns this check off; a null allowed set allows no reserved
                // keys.
                if (!TextUtils.isEmpty(reservedPrefix) && key.startsWith(reservedPrefix)
                        && (allowedReservedKeys == null || !allowedReservedKeys.contains(key))) {
                    sLogW(TAG + "property key starts with '" + reservedPrefix + "' is not allowed: " + key);
                    return false;
                }
                // An explicit JSON null comes back as JSONObject.NULL, which fails the type check
                // below.
                Object value = properties.opt(key);
                if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof JSONArray || value instanceof JSONObject)) {
                    sLogW(TAG + "property value of " + key + " is not allowed: " + value);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            sLogW(TAG + "validate failed: " + e.getMessage());
            return false;
        }
    }
}
