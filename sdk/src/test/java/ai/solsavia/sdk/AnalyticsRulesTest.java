/*
 * Checks rules that the SDK's analytics code rests on, using singletons that live for the whole
 * JVM. propertyValidation passes JSON objects to PropertyValidator with the reserved prefix "#"
 * and an optional allowed set. initConfigFallbacks parses init answers, applies one, and watches
 * EventHub's batch size and flush interval, the SDK preferences and SessionManager's idle timeout.
 * It writes the preferences before it first reads EventHub's instance, and its assertions depend
 * on the hub taking its values from them at that point.
 */
package ai.solsavia.sdk;

import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.RequestBuilder;
import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.code.EventFilterSets;
import ai.solsavia.code.DeviceInfoHolder;
import ai.solsavia.code.EventHub;
import ai.solsavia.code.PropertyValidator;
import ai.solsavia.code.SessionManager;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.DeviceUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the analytics jobs rest on: property checks, and init config fallbacks for missing or bad values. */
public class AnalyticsRulesTest extends SdkTestBase {

    @Test
    public void propertyValidation() throws Exception {
        // A null object counts as valid, and the next line shows that strings, numbers, booleans,
        // arrays and nested objects all pass.
        assertTrue(PropertyValidator.validate(null, "#", null));
        assertTrue(PropertyValidator.validate(new JSONObject().put("s", "x").put("n", 1.5).put("b", true)
                .put("a", new JSONArray().put(1)).put("o", new JSONObject()), "#", null));
        // Three inputs are refused: an empty key, a key that starts with the "#" prefix, and a
        // JSONObject.NULL value.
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
    public void initConfigFallbacks() throws Exception {
        InitConfig bare = RequestBuilder.initFormat("{}");
        // An empty object yields zeros, false and null rather than a failure; only text that is
        // not JSON makes initFormat return null.
        assertEquals(0, bare.getMn());
        assertEquals(0, bare.getIdle());
        assertFalse(bare.isAutoTrackByServer());
        assertNull(bare.getIamConfig());
        assertNull(RequestBuilder.initFormat("not json"));

        // As an earlier start left them; an interval under 1 s is not taken.
        SharedPreferences prefs = ContextUtils.getApplication().getSharedPreferences("em_sdk_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("flush_bulk_size", 6).putInt("flush_bulk_interval", 500).commit();
        EventHub hub = EventHub.InstanceHolder.INSTANCE;
        assertEquals(6, hub.bulkSize);
        // The cached bulk size 6 is taken, but the cached interval 500 is not, so the hub stays at
        // 5000.
        assertEquals(5000, hub.flushInterval);

        // mn and ci 0 fall back to the defaults and are not cached; no sesc leaves the session as it is.
        long idleTimeout = SessionManager.InstanceHolder.INSTANCE.idleTimeout;
        InitManager.getInstance().applyInitConfig(RequestBuilder.initFormat("{\"evc\":{\"mn\":0,\"ci\":0}}"));
        // mn 0 sets the batch size back to 5 rather than leaving it at the 6 taken from
        // preferences.
        assertEquals(5, hub.bulkSize);
        assertEquals(5000, hub.flushInterval);
        // The preference still holds 6, so the zero answer was applied without being written back.
        assertEquals(6, prefs.getInt("flush_bulk_size", 0));
        assertEquals(idleTimeout, SessionManager.InstanceHolder.INSTANCE.idleTimeout);
    }

    /** Threads asking at once for the device session id of the request body all get one id. */
    @Test
    public void deviceSessionIdIsOneAcrossThreads() throws Exception {
        for (int round = 0; round < 20; round++) {
            // Clearing the id each round means every round starts without one, so all eight
            // threads race to create it; twenty rounds give the race more chances to show.
            DeviceInfoHolder.Companion.setSessionId("");
            Set<String> ids = ConcurrentHashMap.newKeySet();
            // The latch holds every thread until countDown, so their getSessionId calls start
            // together rather than one by one as the threads start.
            CountDownLatch start = new CountDownLatch(1);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Thread thread = new Thread(() -> {
                    try {
                        start.await();
                        ids.add(DeviceUtils.getSessionId());
                    } catch (InterruptedException ignored) {
                    }
                });
                thread.start();
                threads.add(thread);
            }
            start.countDown();
            for (Thread thread : threads) thread.join();
            // The set drops duplicates, so a size of 1 means every thread got the same id; an
            // interrupted thread adds nothing to the set.
            assertEquals(1, ids.size());
        }
    }
}
