/*
 * Checks the fallback from FCM to HMS for the push token. FCM's token task fails because the
 * context handed to FirebaseApp throws whenever preferences are read. The SDK then takes the HMS
 * app id from the app's manifest metadata, asks HmsInstanceId for a token with it, and sends that
 * token as #push_token with #push_type "hps" in a #user_set event. FirebaseApp is set up before
 * EmSdk.init, so the SDK's FCM request runs against the wrapped context.
 */
package ai.solsavia.push;

import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.google.firebase.FirebaseApp;
import com.huawei.hms.aaid.HmsInstanceId;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Where FCM gives no token, the SDK asks HMS for one with the app's HMS app id. */
public class PushHmsTokenTest extends SdkTestBase {
    @Test
    public void hmsTokenReachesServerWhenFcmHasNone() throws Exception {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The value has an "appid=" prefix, but the assertion expects the SDK to pass only
        // "104523" to getToken.
        info.metaData.putString("com.huawei.hms.client.appid", "appid=104523");
        // FCM's storage is unreadable on this device: its token task fails.
        FirebaseApp.initializeApp(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public SharedPreferences getSharedPreferences(String name, int mode) {
                        throw new IllegalStateException("storage unavailable");
                    }
                };
            }
        });

        EmSdk.init(APP_KEY);
        startActivity();
        EmSdk.flush();
        JSONObject props = awaitEvents("#user_set").get(0).getJSONObject("event").getJSONObject("props");
        assertEquals(HmsInstanceId.getInstance(app).getToken("104523", "HCM"), props.getString("#push_token"));
        assertEquals("hps", props.getString("#push_type"));
    }
}
