/*
 * Passes a user operation name with its properties to EventReporter, which saves it
 * asynchronously; sendAppend first turns a map of lists into a JSONObject of arrays, checks it
 * against the '#' key rule and then goes through send.
 */
package ai.solsavia.code;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static ai.solsavia.common.log.SLogKt.sLogW;

/**
 * Sends user operations (#user_set, #user_add, ...): each is saved like an event under the
 * operation's name, with its properties.
 */
public class UserOperationHandler {
    public static final String TAG = UserOperationHandler.class.getSimpleName() + ": ";

    public void send(String operation, JSONObject properties) {
        // A null or empty operation name is dropped with a warning; properties are passed on as
        // given, even null.
        if (TextUtils.isEmpty(operation)) {
            sLogW(TAG + "send return, operation is empty");
            return;
        }
        EventReporter.InstanceHolder.INSTANCE.saveEventAsync(operation, properties);
    }

    /**
     * Each list becomes a JSON array under its key; entries with an empty key are skipped.
     */
    public void sendAppend(String operation, Map<String, List<Object>> properties) {
        if (properties == null || properties.isEmpty()) {
            sLogW(TAG + operation + " return, The property is empty");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, List<Object>> entry : properties.entrySet()) {
                if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                List<Object> values = entry.getValue();
                // A null list still sends its key, as an empty array; e.g. {"tags": null} becomes
                // {"tags": []}.
                jsonObject.put(entry.getKey(), values == null ? new JSONArray() : new JSONArray(values));
            }
        } catch (Exception e) {
            sLogW(TAG + operation + " failed: " + e.getMessage());
            return;
        }
        // This check only logs a warning; it does not stop the send below.
        if (!PropertyValidator.validate(jsonObject, "#", null)) {
            sLogW(TAG + "The properties contains invalid key or value: " + jsonObject);
        }
        // The object is empty when every entry was skipped, e.g. a map whose only key is "".
        if (jsonObject.length() == 0) {
            sLogW(TAG + operation + " return, The property is empty");
            return;
        }
        send(operation, jsonObject);
    }
}
