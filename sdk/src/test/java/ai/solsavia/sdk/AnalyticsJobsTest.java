/*
 * Exercises the analytics calls of EmSdk against a local SdkServer that records what the SDK
 * uploads. The calls cover tracking and batching, timed events, retry after a failed upload,
 * revenue, account and user-property events, super properties, the track listener, the WebView
 * bridge, third-party data sync and the log switch. The server config sets batches of three and a
 * five-second timer, so most tests call flush() and then poll the stored events. Initialisation
 * runs once, in the first startServer, and the init record is kept in a static field so later
 * tests can compare ssid and uid against it.
 */
package ai.solsavia.sdk;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.EmUser;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.JsInterface;
import ai.solsavia.server.SdkServer;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Button;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The analytics jobs of EmSdk on one initialised SDK. The SDK keeps its first server address, so
 * the class keeps one server for all its tests; each test uses its own event names.
 */
public class AnalyticsJobsTest extends SdkTestBase {
    // The server's record of the init: ssid and uid of this device
    private static JSONObject init;

    @Override
    protected JSONObject serverConfig() throws Exception {
        // Batches of 3, a 5 s timer: fewer events leave on flush() or the timer.
        return new JSONObject().put("init", new JSONObject().put("d", 0).put("atk", 0).put("atkf", 0)
                .put("evc", new JSONObject().put("mn", 3).put("ci", 5)));
    }

    /**
     * Returning true asks the base class to keep one server for all tests of the class, which the
     * one-time init below relies on.
     */
    @Override
    protected boolean sharedServer() {
        return true;
    }

    @Before
    @Override
    public void startServer() throws Exception {
        super.startServer();
        // Runs only before the first test: InitManager keeps its state between tests, so later
        // tests skip init and reuse the static init record.
        if (!InitManager.getInstance().isInit()) {
            EmSdk.init(APP_KEY);
            startActivity();
            // Polls up to 100 times at 100 ms, about 10 s, for init to finish.
            for (int i = 0; i < 100 && !InitManager.getInstance().isInit(); i++) idle(100);
            // Each test starts with an empty queue.
            awaitEvents("#sdk_init");
            // The first init the server recorded, read once and kept for the ssid and uid checks.
            init = server.getInits().get(0);
        }
    }

    /** The props of the first stored eid event, due within 4 s: a flush, not the 5 s timer, sent it. */
    private JSONObject props(String eid) throws Exception {
        // 40 rounds of 100 ms give the 4 s limit, under the 5 s timer, so an event found here did
        // not leave on the timer.
        for (int i = 0; i < 40; i++) {
            for (JSONObject stored : server.getEvents()) {
                if (eid.equals(stored.getJSONObject("event").optString("eid"))) {
                    return stored.getJSONObject("event").getJSONObject("props");
                }
            }
            idle(100);
        }
        throw new AssertionError("server got no " + eid);
    }

    /**
     * Counts without waiting: it reads only what the server holds now, so callers idle or await
     * first.
     */
    private int count(String eid) throws Exception {
        int n = 0;
        for (JSONObject stored : server.getEvents()) {
            if (eid.equals(stored.getJSONObject("event").optString("eid"))) n++;
        }
        return n;
    }

    @Test
    public void trackSendsFullBatchesWithBaseFields() throws Exception {
        EmSdk.track("batch_a", new JSONObject().put("item", "tea"));
        EmSdk.track("batch_b");
        // Two events stay under the batch size of 3, so after 500 ms none has left.
        idle(500);
        assertEquals(0, count("batch_a"));
        // The third event fills the batch, which leaves without flush.
        EmSdk.track("batch_c");
        JSONObject c = awaitEvents("batch_c").get(0);
        JSONObject a = awaitEvents("batch_a").get(0);
        // The events of one batch share one rid in their base.
        assertEquals(a.getJSONObject("base").getString("rid"), c.getJSONObject("base").getString("rid"));
        assertEquals("tea", a.getJSONObject("event").getJSONObject("props").getString("item"));
        JSONObject base = a.getJSONObject("base");
        assertEquals(APP_KEY, base.getString("appk"));
        assertEquals(init.getString("ssid"), base.getString("ssid"));
        assertTrue(base.has("uid") && base.has("sdkv") && base.has("session"));
    }

    @Test
    public void trackRefusesEmptyAndReservedNames() throws Exception {
        // The empty name and the leading # are refused, while level_up is tracked.
        EmSdk.track("");
        EmSdk.track("#level_up");
        EmSdk.track("level_up");
        EmSdk.flush();
        // Waiting for level_up shows the flushed batch has arrived, so the zero counts after it
        // mean something.
        props("level_up");
        assertEquals(0, count("#level_up"));
        assertEquals(0, count(""));
    }

    @Test
    public void timeEventAddsDurationToNextEventOfThatName() throws Exception {
        // Only the first level_done after timeEvent gets #duration, in seconds: after the 400 ms
        // idle it is at least 0.4, and the second track has none.
        EmSdk.timeEvent("level_done");
        idle(400);
        EmSdk.track("level_done");
        EmSdk.track("level_done");
        EmSdk.flush();
        awaitEvents("level_done");
        // The extra 300 ms lets the second event arrive before the count is checked.
        idle(300);
        List<JSONObject> done = awaitEvents("level_done");
        assertEquals(2, done.size());
        double duration = done.get(0).getJSONObject("event").getJSONObject("props").getDouble("#duration");
        assertTrue("duration " + duration, duration >= 0.4 && duration < 5);
        assertFalse(done.get(1).getJSONObject("event").getJSONObject("props").has("#duration"));
    }

    @Test
    public void failedUploadIsRetriedByTheTimer() throws Exception {
        // The port is kept so the new server answers at the address the SDK keeps.
        int port = server.getPort();
        server.stop();
        EmSdk.track("retry_me");
        EmSdk.flush();
        // The flush's upload fails against the stopped server.
        idle(3000);
        // Both the shared field and the test's server are replaced, so the restarted server serves
        // this test and the ones after it.
        shared = new SdkServer(port, APP_KEY, serverConfig());
        shared.start();
        server = shared;
        // No flush: the kept batch leaves again when the 5 s timer fires.
        assertEquals(1, awaitEvents("retry_me").size());
    }

    @Test
    public void iapAndRevenue() throws Exception {
        // The order id travels as #currency (AnalyseManager.trackIAP's parameter).
        EmSdk.trackIAP(9.99, "order-17", new JSONObject().put("sku", "gems"));
        EmSdk.trackRevenue("subscription", 4.5, "EUR");
        // A name with a leading # is refused by trackRevenue as it is by track.
        EmSdk.trackRevenue("#subscription", 1, "EUR");
        EmSdk.flush();
        JSONObject iap = props("#iap");
        assertEquals(9.99, iap.getDouble("#em_revenue"), 0);
        assertEquals("order-17", iap.getString("#currency"));
        assertEquals("gems", iap.getString("sku"));
        JSONObject revenue = props("subscription");
        assertEquals(4.5, revenue.getDouble("#em_revenue"), 0);
        assertEquals("EUR", revenue.getString("#currency"));
        assertEquals(0, count("#subscription"));
    }

    @Test
    public void signupLoginOnceAndLogoutWithDuration() throws Exception {
        EmSdk.signup("google");
        EmSdk.login("player-1");
        idle(200);
        // A second login with the same id sends no second #user_login, and logout carries the
        // logged-in #cdid and a positive #duration.
        EmSdk.login("player-1");
        EmSdk.logout();
        assertEquals("google", props("#user_signup").getString("#signup_type"));
        assertEquals("player-1", props("#user_login").getString("#cdid"));
        JSONObject logout = props("#user_logout");
        assertTrue(logout.getDouble("#duration") > 0);
        assertEquals("player-1", logout.getString("#cdid"));
        assertEquals(1, count("#user_login"));
    }

    @Test
    public void userOperationsReachServerAsTheirOperation() throws Exception {
        EmSdk.userSet(new JSONObject().put("level", 12));
        EmSdk.userSetOnce(new JSONObject().put("first_seen", "2024-05-01"));
        Map<String, Integer> add = new HashMap<>();
        add.put("coins", 5);
        EmSdk.userAdd(add);
        EmSdk.userUnset("nickname");
        Map<String, List<Object>> tags = new HashMap<>();
        tags.put("tags", Arrays.asList("red", "blue"));
        EmSdk.userAppend(tags);
        EmSdk.userUniqAppend(tags);
        EmUser user = new EmUser();
        user.setFirstName("Ada");
        // The invalid email is left out of the trackUser event, as the last assertion checks.
        user.setEmail("not-an-email");
        EmSdk.trackUser(user);
        EmSdk.userDelete();
        EmSdk.flush();

        assertEquals("2024-05-01", props("#user_set_once").getString("first_seen"));
        assertEquals(5, props("#user_add").getInt("coins"));
        assertTrue(props("#user_unset").has("nickname"));
        assertEquals(new JSONArray(Arrays.asList("red", "blue")).toString(),
                props("#user_append").getJSONArray("tags").toString());
        // userUniqAppend also sends both distinct tags; only the length is checked.
        assertEquals(2, props("#user_uniq_append").getJSONArray("tags").length());
        props("#user_del");
        // #user_set also carries the push token (push's part): pick userSet's and trackUser's.
        JSONObject userSet = null;
        JSONObject trackUser = null;
        for (JSONObject stored : awaitEvents("#user_set")) {
            JSONObject p = stored.getJSONObject("event").getJSONObject("props");
            // The two #user_set events are told apart by their keys, level for userSet and
            // #first_name for trackUser.
            if (p.has("level")) userSet = p;
            if (p.has("#first_name")) trackUser = p;
        }
        assertEquals(12, userSet.getInt("level"));
        assertEquals("Ada", trackUser.getString("#first_name"));
        assertFalse(trackUser.has("#email"));
    }

    @Test
    public void superPropertiesAreKeptAndSent() throws Exception {
        EmSdk.setSuperProperties(new JSONObject().put("plan", "gold"));
        EmSdk.setSuperProperties(new JSONObject().put("tier", 3));
        // The # key is refused, while plan and tier from separate calls are merged into bps.
        EmSdk.setSuperProperties(new JSONObject().put("#plan", "x"));
        EmSdk.track("with_supers");
        EmSdk.flush();
        JSONObject bps = awaitEvents("with_supers").get(0).getJSONObject("base").getJSONObject("bps");
        assertEquals("gold", bps.getString("plan"));
        assertEquals(3, bps.getInt("tier"));
        assertFalse(bps.has("#plan"));

        EmSdk.unsetSuperProperty("tier");
        // Polls up to 5 s because the unset does not show at once.
        for (int i = 0; i < 50 && EmSdk.getSuperProperties().has("tier"); i++) idle(100);
        assertEquals("{\"plan\":\"gold\"}", EmSdk.getSuperProperties().toString());
        EmSdk.clearSuperProperties();
        // After clearSuperProperties, getSuperProperties returns null and new events carry no bps.
        assertNull(EmSdk.getSuperProperties());
        EmSdk.track("without_supers");
        EmSdk.flush();
        assertFalse(awaitEvents("without_supers").get(0).getJSONObject("base").has("bps"));
    }

    @Test
    public void listenerSeesAutoTrackEventsAndCanRefuseOne() throws Exception {
        Activity activity = startActivity();
        Button buy = new Button(activity);
        buy.setText("Buy");
        Button skip = new Button(activity);
        skip.setText("Skip");
        List<String> seen = new ArrayList<>();
        // Returning false refuses the event: both clicks reach the listener as TRACK_CLICK, but
        // only the Buy click reaches the server.
        EmSdk.setTrackEventListener((type, name, properties) -> {
            seen.add(type + " " + name);
            return !"Skip".equals(properties.getProperties().optString("#element_content"));
        });
        try {
            EmSdk.trackViewClick(skip);
            EmSdk.trackViewClick(buy);
            EmSdk.track("after_clicks");
            EmSdk.flush();
            props("after_clicks");
            List<JSONObject> clicks = awaitEvents("#app_click");
            assertEquals(1, clicks.size());
            assertEquals("Buy", clicks.get(0).getJSONObject("event").getJSONObject("props")
                    .getString("#element_content"));
            assertEquals(Arrays.asList("TRACK_CLICK #app_click", "TRACK_CLICK #app_click"), seen);
        } finally {
            // Removes the listener so the later tests on the shared SDK track normally.
            EmSdk.setTrackEventListener(null);
        }
    }

    @Test
    public void jsBridgeEventIsSentLikeNativeEvent() throws Exception {
        WebView webView = new WebView(startActivity());
        EmSdk.setJsBridge(webView);
        // The bridge is read back from the WebView under the name the SDK registered and is called
        // as page script would call it.
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("EventTracker_JS_Bridge");
        bridge.track("{\"eid\":\"web_purchase\",\"props\":{\"sku\":\"gems\"}}");
        EmSdk.flush();
        JSONObject web = awaitEvents("web_purchase").get(0);
        assertEquals("gems", web.getJSONObject("event").getJSONObject("props").getString("sku"));
        // Bridge events get the #session prop and base appk like native ones.
        assertTrue(web.getJSONObject("event").getJSONObject("props").has("#session"));
        assertEquals(APP_KEY, web.getJSONObject("base").getString("appk"));
    }

    @Test
    public void dataSyncReachesAppsFlyer() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("campaign", "spring");
        // The empty key is dropped. The SDK adds appKey, ssid, emUid and emCdid to what AppsFlyer
        // gets, while the caller's map keeps its 2 entries.
        data.put("", "dropped");
        EmSdk.enableThirdPartyDataSync(1, data);
        Map<String, Object> synced = AppsFlyerLib.getInstance().additionalData;
        assertEquals("spring", synced.get("campaign"));
        assertFalse(synced.containsKey(""));
        assertEquals(APP_KEY, synced.get("appKey"));
        assertEquals(init.getString("ssid"), synced.get("ssid"));
        assertEquals(init.getString("uid"), synced.get("emUid"));
        assertTrue(synced.containsKey("emCdid"));
        assertEquals(2, data.size());

        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        EmSdk.enableConversionDataSync(1, conversion);
        // Conversion data reaches AppsFlyer exactly as given, replacing the earlier additional
        // data.
        assertEquals(conversion, AppsFlyerLib.getInstance().additionalData);
    }

    @Test
    public void logSwitch() throws Exception {
        // With logging off, even the refused #quiet track logs nothing under tag EM; with it on,
        // the refused #loud name logs a warning first.
        EmSdk.setLogEnable(false);
        ShadowLog.clear();
        EmSdk.track("#quiet");
        assertTrue(ShadowLog.getLogsForTag("EM").isEmpty());
        EmSdk.setLogEnable(true);
        EmSdk.track("#loud");
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("EM").get(0).type);
        // Switched off again, so the shared SDK does not log during later tests.
        EmSdk.setLogEnable(false);
    }
}
