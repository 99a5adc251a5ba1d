// Stand-in for Huawei HMS Push Kit's com.huawei.hms.push.RemoteMessage, not served by any registry.
package com.huawei.hms.push;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * A received message; getData gives its data payload as JSON text, made from the message
 * bundle's entries.
 */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getData() {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                try {
                    json.put(key, value == null ? JSONObject.NULL : String.valueOf(value));
                } catch (Exception ignored) {
                    // keys are never null here
                }
            }
        }
        return json.toString();
    }
}
