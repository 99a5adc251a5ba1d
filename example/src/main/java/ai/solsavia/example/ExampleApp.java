package ai.solsavia.example;

import ai.solsavia.sdk.EmSdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The host app: starts the SDK with the app key from its own manifest meta-data.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The key is read from this app's manifest meta-data at startup, before any Activity
        // exists.
        EmSdk.init(metaData("ai.solsavia.sdk.APP_KEY"));
    }

    String metaData(String name) {
        try {
            // Returns null when the package has no meta-data bundle or its own package lookup
            // fails, so a missing key reaches EmSdk.init as null.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
