/*
 * Covers the rules between an incoming payload and a posted notification. A payload counts as an
 * SDK push when it is a JSON object, its text, or an FCM or HMS RemoteMessage with the SDK data
 * under "SolsaVia"; every other form is refused. The tests also check that nothing is posted or
 * recorded while notifications are off, how text and style are built, and which Intent a tap
 * starts for each type. Every test shares the setup that initialises the SDK and registers one
 * Recorder, and the teardown that removes it. Each push carries a fixed notification_id so that
 * awaitNotification can find it.
 */
package ai.solsavia.push;

import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.push.PushNotificationTest.Recorder;
import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static ai.solsavia.push.PushNotificationTest.awaitNotification;
import static ai.solsavia.push.PushNotificationTest.manager;
import static ai.solsavia.push.PushNotificationTest.push;
import static ai.solsavia.push.PushNotificationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Which payloads make a notification, how it looks, and what a tap on it opens. */
public class PushRulesTest extends SdkTestBase {
    /**
     * Target of the type 6 case: its class name in "url" names the page a tap opens.
     */
    public static class OfferActivity extends Activity {
    }

    /**
     * Registered below as the launcher Activity, so it is what opening the app resolves to.
     */
    public static class HomeActivity extends Activity {
    }

    private final Recorder listener = new Recorder();

    @Before
    public void initAndListen() {
        EmSdk.init(APP_KEY);
        EmSdk.registerMessageListener(listener);
    }

    @After
    public void dropListener() {
        EmSdk.unregisterMessageListener(listener);
    }

    @Test
    public void everyVendorFormOfAnSdkPayloadIsShownToRegisteredListeners() throws Exception {
        // The same em object is changed between forms: each put of notification_id renumbers it
        // before toString, so the payloads get ids 21, 22 and 23 in array order, matching 21 + i
        // in the loop.
        JSONObject em = new JSONObject().put("title", "Tea").put("notification_id", 21);
        // A copy built from the text, so the later puts on em leave this payload at id 21.
        JSONObject asObject = new JSONObject().put("SolsaVia", new JSONObject(em.toString()));
        Bundle fcm = new Bundle();
        fcm.putString("SolsaVia", em.put("notification_id", 22).toString());
        fcm.putString("google.message_id", "0:1");
        Bundle hms = new Bundle();
        hms.putString("SolsaVia", em.put("notification_id", 23).toString());
        Object[] payloads = {asObject, new com.google.firebase.messaging.RemoteMessage(fcm),
                new com.huawei.hms.push.RemoteMessage(hms)};
        for (int i = 0; i < payloads.length; i++) {
            assertTrue(EmSdk.isEmPushMessage(payloads[i]));
            EmSdk.handleRemoteMessage(payloads[i]);
            awaitNotification(app, 21 + i);
        }
        assertEquals(3, listener.received.size());

        // After unregistering, the push is still posted but the count stays at 3; the idle gives
        // any late listener call time to run.
        EmSdk.unregisterMessageListener(listener);
        EmSdk.handleRemoteMessage(push(em.put("notification_id", 24)).toString());
        awaitNotification(app, 24);
        idle(200);
        assertEquals(3, listener.received.size());
    }

    @Test
    public void foreignPayloadsAreNotShown() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("aps", "{}");
        Bundle bundle = new Bundle();
        bundle.putString("message", "{\"title\":\"Tea\"}");
        // Covers null, a non-string, empty or non-JSON text, JSON without the key, an empty
        // SolsaVia value, and maps and bundles without a usable SolsaVia entry; each must be
        // refused by isEmPushMessage and, after the one-second idle, must have posted nothing and
        // told the listener nothing.
        Object[] foreign = {null, 5, "", "not json", "{}", "{\"SolsaVia\":\"\"}", new JSONObject().put("aps", "x"),
                map, Collections.singletonMap("SolsaVia", ""), new com.google.firebase.messaging.RemoteMessage(bundle),
                new com.huawei.hms.push.RemoteMessage(bundle)};
        for (Object payload : foreign) {
            assertFalse(String.valueOf(payload), EmSdk.isEmPushMessage(payload));
            EmSdk.handleRemoteMessage(payload);
        }
        idle(1000);
        assertTrue(shadowOf(manager(app)).getAllNotifications().isEmpty());
        assertTrue(listener.received.isEmpty());
    }

    @Test
    public void nothingIsShownOrRecordedWithNotificationsOff() throws Exception {
        shadowOf(manager(app)).setNotificationsEnabled(false);
        assertFalse(EmSdk.isNotificationPermissionGranted());
        EmSdk.handleRemoteMessage(push(new JSONObject().put("campaign_id", 401).put("title", "Tea")).toString());
        idle(1000);
        assertTrue(shadowOf(manager(app)).getAllNotifications().isEmpty());
        assertTrue(listener.received.isEmpty());
        // The campaign 401 is not stored among the valid campaigns either.
        assertFalse(CampaignManager.getInstance().getValidCampaigns().contains(401L));
    }

    @Test
    public void withoutBigPictureTheTextFillsBigTextStyle() throws Exception {
        EmSdk.handleRemoteMessage(push(new JSONObject().put("title", "Tea").put("content", "Green <i>tea</i>")
                .put("sub_title", "New").put("icon", "ic_dialog_info").put("notification_id", 31)).toString());
        Notification n = awaitNotification(app, 31);
        // With no big_picture, BigTextStyle is used, and HTML tags in content are stripped, so
        // "Green <i>tea</i>" becomes "Green tea".
        assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Green tea", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("New", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // No channel in the payload: the SDK's own.
        assertEquals("SolsaVia", n.getChannelId());
        assertEquals("General", manager(app).getNotificationChannel("SolsaVia").getName().toString());
    }

    @Test
    public void tapOpensWhatTheTypeSays() throws Exception {
        // HomeActivity gets a MAIN/LAUNCHER filter so the package manager resolves it as the app's
        // launch Activity, the target for type 5 and for a type 6 page that does not exist.
        ComponentName home = new ComponentName(app, HomeActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);
        String custom = "{\"ref\":\"push\"}";

        // Type 1 is a deep link: an ACTION_VIEW intent on url, with each key of the custom JSON
        // copied as a string extra.
        Intent deeplink = tapped(new JSONObject().put("type", 1).put("url", "shop://item/9").put("custom", custom));
        assertEquals(Intent.ACTION_VIEW, deeplink.getAction());
        assertEquals("shop://item/9", deeplink.getDataString());
        assertEquals("push", deeplink.getStringExtra("ref"));

        // Type 5 opens the launcher Activity, again with the custom keys as extras.
        Intent openApp = tapped(new JSONObject().put("type", 5).put("custom", custom));
        assertEquals(home, openApp.getComponent());
        assertEquals("push", openApp.getStringExtra("ref"));

        // Type 6 opens the Activity whose class name is in url.
        Intent page = tapped(new JSONObject().put("type", 6).put("url", OfferActivity.class.getName()));
        assertEquals(OfferActivity.class.getName(), page.getComponent().getClassName());
        // A page the app does not have: the app is opened instead.
        assertEquals(home, tapped(new JSONObject().put("type", 6).put("url", "com.example.Gone")).getComponent());

        // No type: nothing opens, the tap still counts.
        assertNull(tapped(new JSONObject().put("title", "Plain")));
        // Index 4 because this is the fifth tapped push of this test; each test gets a new
        // Recorder from the field initialiser.
        assertEquals("Plain", listener.clicked.get(4).get("title"));
        // A tap cancels the notification, so none of the five tapped ones is left.
        assertTrue(shadowOf(manager(app)).getAllNotifications().isEmpty());
    }

    /**
     * Ids from 40 upward, one per tapped push, so each awaitNotification finds the push just sent.
     */
    private int nextId = 40;

    /** Shows the push, taps it and gives what the tap started (null: nothing). */
    private Intent tapped(JSONObject em) throws Exception {
        int id = nextId++;
        EmSdk.handleRemoteMessage(push(em.put("notification_id", id)).toString());
        PushActionActivity activity = tap(awaitNotification(app, id));
        // PushActionActivity finishes itself after acting on the tap.
        assertTrue(activity.isFinishing());
        // Null when the tap started nothing, as with no type.
        return shadowOf(activity).getNextStartedActivity();
    }
}
