// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging, not served by any registry.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Hands out this install's registration token: made once from random bytes and kept in the app's
 * preferences, so it stays the same across starts until the app data is cleared.
 */
public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Throws IllegalStateException when the default FirebaseApp was never initialized. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        try {
            Context context = app.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            synchronized (FirebaseMessaging.class) {
                String token = prefs.getString(KEY_TOKEN, null);
                // Made locally with no server call; real tokens come from the FCM backend and can
                // change.
                if (token == null) {
                    byte[] bytes = new byte[32];
                    new SecureRandom().nextBytes(bytes);
                    token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    prefs.edit().putString(KEY_TOKEN, token).commit();
                }
                return Tasks.forResult(token);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
