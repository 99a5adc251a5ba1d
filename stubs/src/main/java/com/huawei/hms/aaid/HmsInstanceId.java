// Stand-in for Huawei HMS Core's com.huawei.hms.aaid.HmsInstanceId (push token), not served by any registry.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Push tokens of this install, one per app id and scope: made once from random bytes and kept in
 * the app's preferences, so they stay the same across starts.
 */
public class HmsInstanceId {

    private static final String PREFS = "com.huawei.hms.aaid";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context appContext = context.getApplicationContext();
        return new HmsInstanceId(appContext != null ? appContext : context);
    }

    public String getToken(String appId, String scope) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId must not be empty");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "token_" + appId + "_" + scope;
        synchronized (HmsInstanceId.class) {
            String token = prefs.getString(key, null);
            // Made locally with no HMS call; the real call throws ApiException on failure.
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
