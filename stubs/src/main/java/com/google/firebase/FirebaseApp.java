// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common), not served by any registry.
package com.google.firebase;

import android.content.Context;

/**
 * The default app of the process: initializeApp creates it once and later calls return the same
 * one. getInstance fails until it exists, as the real one does.
 */
public class FirebaseApp {

    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            // Never null here; Firebase returns null when no default options are found in
            // resources.
            if (defaultApp == null) {
                Context appContext = context.getApplicationContext();
                defaultApp = new FirebaseApp(appContext != null ? appContext : context);
            }
            return defaultApp;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
