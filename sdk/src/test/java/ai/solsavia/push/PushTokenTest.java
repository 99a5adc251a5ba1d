package ai.solsavia.push;

import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import android.app.Activity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * The push token reaches the server as the user's #push_token / #push_type: the one the SDK gets
 * from FCM at start and again on each return to the foreground, and one the app registers.
 */
public class PushTokenTest extends SdkTestBase {
    @Test
    public void tokenReachesServerAtStartOnForegroundAndWhenRegistered() throws Exception {
        EmSdk.init(APP_KEY);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // At start, one #user_set with the FCM token.
        List<JSONObject> sets = awaitUserSets(1);
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(fcmToken, sets.get(0).getString("#push_token"));
        assertEquals("fcm", sets.get(0).getString("#push_type"));

        // An empty token or a missing type is dropped; a full one goes out with the type's wire value.
        EmSdk.registerPushToken("", EmPush.PushType.HMS);
        EmSdk.registerPushToken("tok-1", null);
        EmSdk.registerPushToken("hms-token-1", EmPush.PushType.HMS);
        sets = awaitUserSets(2);
        assertEquals(2, sets.size());
        assertEquals("hms-token-1", sets.get(1).getString("#push_token"));
        // "hps" is the wire value for HMS.
        assertEquals("hps", sets.get(1).getString("#push_type"));

        // Back from the background: the SDK asks for the token again.
        host.pause().stop();
        // Gives the SDK time to register the app as backgrounded before the resume.
        idle(500);
        host.restart().resume();
        sets = awaitUserSets(3);
        assertEquals(fcmToken, sets.get(2).getString("#push_token"));
        assertEquals("fcm", sets.get(2).getString("#push_type"));
    }

    /** The props of the #user_set events the server stored, once there are at least n. */
    private List<JSONObject> awaitUserSets(int n) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Each pass flushes and waits 100 ms, for up to 100 passes; fewer than n found leaves the
        // caller's assertions to fail.
        for (int i = 0; i < 100 && found.size() < n; i++) {
            EmSdk.flush();
            idle(100);
            // Recounted from all stored events each pass, so the list keeps the server's order.
            found.clear();
            for (JSONObject stored : server.getEvents()) {
                JSONObject event = stored.getJSONObject("event");
                if ("#user_set".equals(event.optString("eid"))) found.add(event.getJSONObject("props"));
            }
        }
        return found;
    }
}
