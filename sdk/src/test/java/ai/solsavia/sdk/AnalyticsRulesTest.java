package ai.solsavia.sdk;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.RequestBuilder;
import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.code.EventFilterSets;
import ai.solsavia.code.EventHub;
import ai.solsavia.code.PropertyValidator;
import ai.solsavia.code.SessionManager;
import ai.solsavia.common.utils.ContextUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the analytics jobs rest on: property checks, init config parsing, applying and caching. */
public class AnalyticsRulesTest extends SdkTestBase {

    @Test
    public void propertyValidation() throws Exception {
        assertTrue(PropertyValidator.validate(null, "#", null));
        assertTrue(PropertyValidator.validate(new JSONObject().put("s", "x").put("n", 1.5).put("b", true)
                .put("a", new JSONArray().put(1)).put("o", new JSONObject()), "#", null));
        assertFalse(PropertyValidator.validate(new JSONObject().put("", 1), "#", null));
        assertFalse(PropertyValidator.validate(new JSONObject().put("#level", 1), "#", null));
        assertFalse(PropertyValidator.validate(new JSONObject().put("v", JSONObject.NULL), "#", null));
        // Only userSetOnce's reserved keys pass with its set; others stay refused.
        assertTrue(PropertyValidator.validate(new JSONObject().put("#first_open_time", 1), "#",
                EventFilterSets.SET_ONCE_KEYS));
        assertFalse(PropertyValidator.validate(new JSONObject().put("#level", 1), "#",
                EventFilterSets.SET_ONCE_KEYS));
    }

    @Test
    public void initConfigParsing() {
        InitConfig full = RequestBuilder.initFormat("{\"d\":1,\"ssid\":\"s-1\",\"atk\":5,\"atkf\":1,"
                + "\"sesc\":{\"idle\":40,\"quiet\":2},\"evc\":{\"mn\":8,\"ci\":12},\"iam\":{\"delay\":3}}");
        assertEquals(1, full.getDebug());
        assertEquals("s-1", full.getSSID());
        assertEquals(40, full.getIdle());
        assertEquals(2, full.getQuiet());
        assertEquals(8, full.getMn());
        assertEquals(12, full.getCi());
        assertEquals(3, full.getIamConfig().optInt("delay"));
        assertTrue(full.isAutoTrackByServer());
        // atk 5 = install | click
        assertTrue(full.isAutoTrack(AutoTrackEventType.TRACK_INSTALL));
        assertTrue(full.isAutoTrack(AutoTrackEventType.TRACK_CLICK));
        assertFalse(full.isAutoTrack(AutoTrackEventType.TRACK_CRASH));
        assertFalse(full.isAutoTrack(1 | 2));
        assertFalse(full.isAutoTrack(0));

        InitConfig bare = RequestBuilder.initFormat("{}");
        assertEquals(0, bare.getMn());
        assertEquals(0, bare.getIdle());
        assertFalse(bare.isAutoTrackByServer());
        assertNull(bare.getIamConfig());
        assertNull(RequestBuilder.initFormat("not json"));
    }

    @Test
    public void thresholdsCachedAndAppliedWithFallbacksAndAutoTrackPriority() throws Exception {
        // As an earlier start left them; an interval under 1 s is not taken.
        SharedPreferences prefs = ContextUtils.getApplication().getSharedPreferences("em_sdk_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("flush_bulk_size", 6).putInt("flush_bulk_interval", 500).commit();
        EventHub hub = EventHub.InstanceHolder.INSTANCE;
        assertEquals(6, hub.bulkSize);
        assertEquals(5000, hub.flushInterval);

        InitManager manager = InitManager.getInstance();
        long idleTimeout = SessionManager.InstanceHolder.INSTANCE.idleTimeout;
        manager.applyInitConfig(RequestBuilder.initFormat("{\"atk\":4,\"atkf\":1,\"evc\":{\"mn\":0,\"ci\":0}}"));
        assertEquals(5, hub.bulkSize);
        assertEquals(5000, hub.flushInterval);
        assertEquals(6, prefs.getInt("flush_bulk_size", 0));
        assertEquals(idleTimeout, SessionManager.InstanceHolder.INSTANCE.idleTimeout);

        // atkf 1: the server's mask wins over enableAutoTrack's list.
        AnalyseManager analytics = AnalyseManager.getInstance();
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CRASH));
        assertTrue(analytics.isAutoTrackEventType(AutoTrackEventType.TRACK_CLICK));
        assertFalse(analytics.isAutoTrackEventType(AutoTrackEventType.TRACK_CRASH));

        manager.applyInitConfig(RequestBuilder.initFormat("{\"atk\":4,\"evc\":{\"mn\":4,\"ci\":2}}"));
        assertEquals(4, hub.bulkSize);
        assertEquals(2000, hub.flushInterval);
        assertEquals(4, prefs.getInt("flush_bulk_size", 0));
        assertEquals(2000, prefs.getInt("flush_bulk_interval", 0));
        // atkf 0: the app's list decides.
        assertFalse(analytics.isAutoTrackEventType(AutoTrackEventType.TRACK_CLICK));
        assertTrue(analytics.isAutoTrackEventType(AutoTrackEventType.TRACK_CRASH));
    }
}
