package ai.solsavia.code;

import ai.solsavia.analyse.core.SDKConfiguration;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Property helpers for the event pipeline.
 */
public final class JsonPropertyUtils {
    private JsonPropertyUtils() {
    }

    /**
     * Copies every property of from into into; on the same key the value of from wins. A null
     * side does nothing.
     */
    public static void merge(JSONObject from, JSONObject into) {
        if (from == null || into == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A value that put rejects is skipped. The remaining keys are still copied.
                into.put(key, from.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Adds the properties that hold at save time: the logged-in user id (#cdid) and the session
     * id (#session). A batch can be uploaded after either has changed.
     */
    public static void addCommonProperties(JSONObject props) throws JSONException {
        if (props == null) {
            return;
        }
        // A null or empty user id leaves any #cdid already in props untouched.
        String userId = SDKConfiguration.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            props.put("#cdid", userId);
        }
        // The same applies to #session when there is no session id.
        String sessionId = SessionManager.InstanceHolder.INSTANCE.sessionId;
        if (!TextUtils.isEmpty(sessionId)) {
            props.put("#session", sessionId);
        }
    }
}
