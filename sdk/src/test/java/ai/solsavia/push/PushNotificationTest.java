package ai.solsavia.push;

import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push of this SDK from arrival to tap and swipe, as the server sees it: the notification is
 * posted, its campaign reported on receive / click / dismiss and carried by later events.
 */
public class PushNotificationTest extends SdkTestBase {
    @Test
    public void pushIsShownReportedTappedAndSwiped() throws Exception {
        EmSdk.init(APP_KEY);
        startActivity();
        Recorder listener = new Recorder();
        EmSdk.registerMessageListener(listener);

        // Arrives as text: posted with its title, text, channel and big picture, then swiped away.
        EmSdk.handleRemoteMessage(push(new JSONObject().put("campaign_id", 301).put("campaign_sub_id", 7)
                .put("campaign_name", "spring").put("title", "Spring <b>sale</b>").put("content", "Half price")
                .put("channel_id", "offers").put("channel_name", "Offers")
                .put("big_picture", "ic_dialog_alert").put("notification_id", 11)).toString());
        Notification shown = awaitNotification(app, 11);
        // The notification shows the title with its HTML markup rendered out, while the listener
        // gets the raw text.
        assertEquals("Spring sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("offers", shown.getChannelId());
        // big_picture names a drawable resource; the name is resolved to a picture.
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertCampaign("#notification_received", "301", "7", "spring");
        assertEquals("Spring <b>sale</b>", listener.received.get(0).get("title"));
        // Sending the delete intent is the swipe: dismissed, with clicked false.
        shown.deleteIntent.send();
        assertCampaign("#notification_dismissed", "301", "7", "spring");
        assertEquals("false", listener.dismissed.get(0).get("clicked"));

        // Arrives as a Map, tapped: clicked, its custom action, cancelled and dismissed.
        Map<String, String> data = new HashMap<>();
        // Only campaign_id is given, as text, so the clicked event has no sub id or name.
        data.put("SolsaVia", new JSONObject().put("campaign_id", "302").put("title", "Tea").put("type", 0)
                .put("custom", "{\"coupon\":\"X1\"}").put("notification_id", 12).toString());
        EmSdk.handleRemoteMessage(data);
        tap(awaitNotification(app, 12));
        assertCampaign("#notification_clicked", "302", null, null);
        assertEquals("Tea", listener.clicked.get(0).get("title"));
        assertEquals("X1", listener.custom.get(0).get("coupon"));
        // A tap also dismisses, with clicked true, and cancels the notification.
        assertEquals("true", listener.dismissed.get(1).get("clicked"));
        assertNull(shadowOf(manager(app)).getNotification(12));
        List<JSONObject> dismissed = awaitEvents("#notification_dismissed");
        // The second dismissal may land later than the first; up to 100 more waits.
        for (int i = 0; i < 100 && dismissed.size() < 2; i++) dismissed = awaitEvents("#notification_dismissed");
        assertEquals("302", dismissed.get(1).getJSONObject("event").getJSONObject("props").getString("#campaign_id"));

        // Later events carry the campaigns met.
        EmSdk.track("after_push", null);
        JSONArray cids = awaitEvents("after_push").get(0).getJSONObject("event").getJSONObject("props")
                .getJSONArray("#push_cids");
        // The campaigns in the order they were met.
        assertEquals("[\"301\",\"302\"]", cids.toString());
    }

    private void assertCampaign(String eid, String id, String subId, String name) throws Exception {
        JSONObject props = awaitEvents(eid).get(0).getJSONObject("event").getJSONObject("props");
        assertEquals(id, props.getString("#campaign_id"));
        // A null fallback, so an absent key compares equal to an expected null.
        assertEquals(subId, props.optString("#campaign_sub_id", null));
        assertEquals(name, props.optString("#campaign_name", null));
    }

    /** An SDK push payload as the vendors deliver it: the SDK's data as text under "SolsaVia". */
    public static JSONObject push(JSONObject em) throws Exception {
        return new JSONObject().put("SolsaVia", em.toString());
    }

    static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification of that id once posted (the SDK posts from a worker thread). */
    public static Notification awaitNotification(Context context, int id) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 s, before failing.
        for (int i = 0; i < 100; i++) {
            Notification n = shadowOf(manager(context)).getNotification(id);
            // the listener's call, posted before the notification, runs
            shadowOf(Looper.getMainLooper()).idle();
            if (n != null) return n;
            Thread.sleep(50);
        }
        throw new AssertionError("notification " + id + " not posted");
    }

    /** The user taps it: its content intent opens PushActionActivity. */
    static PushActionActivity tap(Notification n) {
        PushActionActivity activity = Robolectric.buildActivity(PushActionActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).create().get();
        // Runs the listener calls posted to the main thread by the tap.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Records what the listener was told, on the main thread. */
    static class Recorder implements PushMessageListener {
        final List<Map<String, ?>> received = new ArrayList<>();
        final List<Map<String, ?>> clicked = new ArrayList<>();
        final List<Map<String, Object>> dismissed = new ArrayList<>();
        final List<Map<String, ?>> custom = new ArrayList<>();

        @Override
        public void onNotificationReceived(Map<String, ?> data) {
            received.add(data);
        }

        @Override
        public void onNotificationClicked(Map<String, ?> data) {
            clicked.add(data);
        }

        @Override
        public void onNotificationDismissed(Map<String, ?> data, boolean isClicked) {
            // The incoming map's type takes no new entries, so a copy carries the clicked flag as
            // text.
            Map<String, Object> copy = new HashMap<>(data);
            copy.put("clicked", String.valueOf(isClicked));
            dismissed.add(copy);
        }

        @Override
        public void handleCustomAction(Map<String, ?> customData) {
            custom.add(customData);
        }
    }
}
