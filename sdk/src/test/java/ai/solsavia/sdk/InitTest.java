/*
 * Drives one full init: a cached config in the SDK preferences, init called before any Activity,
 * then the server's answer once an Activity opens. The server config differs from the cached one
 * in every value the test checks, so each assertion shows which config is in force. After the
 * answer, the test checks the applied values, the ssid and config written back to preferences, and
 * the first events sent.
 */
package ai.solsavia.sdk;

import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.code.EventHub;
import ai.solsavia.code.LogConfig;
import ai.solsavia.code.SessionManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * init(appKey) on a device where an earlier start left the server's config in the SDK's
 * preferences: the cache applies at once, the request waits for the first Activity, the fresh
 * config replaces the cached one and is cached in turn.
 */
public class InitTest extends SdkTestBase {
    @Override
    protected JSONObject serverConfig() throws Exception {
        // The assertions expect d 1, sesc idle 60 and evc mn 2, ci 3 to come back as debug logging
        // on, a 60 000 ms idle timeout, a batch of 2 and a 3000 ms flush interval.
        return new JSONObject().put("init", new JSONObject()
                .put("d", 1).put("atk", 1).put("atkf", 1)
                .put("sesc", new JSONObject().put("idle", 60).put("quiet", 0))
                .put("evc", new JSONObject().put("mn", 2).put("ci", 3))
                .put("iam", new JSONObject().put("delay", 0).put("cs", new JSONArray())));
    }

    @Test
    public void initAppliesCachedConfigThenServerConfigOnFirstActivity() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("em_sdk_prefs", Context.MODE_PRIVATE);
        // The cached mn 7 and ci 9 differ from the server's 2 and 3, so the hub's values show
        // which source is in force.
        prefs.edit().putString("em_init_config", "{\"d\":0,\"atk\":0,\"evc\":{\"mn\":7,\"ci\":9}}")
                .putInt("flush_bulk_size", 7).putInt("flush_bulk_interval", 9000).commit();
        InitManager manager = InitManager.getInstance();
        EventHub hub = EventHub.InstanceHolder.INSTANCE;

        EmSdk.init(APP_KEY);
        idle(300);
        // No Activity yet: the cached config is in force, the request waits.
        assertFalse(manager.getInitConfig().isRemoteCache());
        assertEquals(7, hub.bulkSize);
        assertEquals(9000, hub.flushInterval);
        assertFalse(manager.isInit());
        assertTrue(server.getInits().isEmpty());

        startActivity();
        // Waits up to about ten seconds for the server's answer to be applied.
        for (int i = 0; i < 100 && !manager.isInit(); i++) idle(100);
        assertTrue(manager.isInit());
        List<JSONObject> inits = server.getInits();
        assertEquals(1, inits.size());
        JSONObject request = inits.get(0).getJSONObject("request");
        assertEquals(APP_KEY, request.getString("appk"));
        // Each of these fields must appear in the init body that the server stored.
        for (String field : new String[]{"uid", "bundle", "sdkv", "os", "osv", "session", "rid", "ts"}) {
            assertTrue("init request lacks " + field, request.has(field));
        }

        InitConfig config = manager.getInitConfig();
        assertTrue(config.isRemoteCache());
        assertNotNull(config.getIamConfig());
        String ssid = inits.get(0).getString("ssid");
        // The server hands out one ssid per uid, and the SDK must keep that value both under the
        // "ssid" preference and inside the cached config.
        assertEquals(ssid, prefs.getString("ssid", ""));
        assertEquals(2, hub.bulkSize);
        assertEquals(3000, hub.flushInterval);
        assertTrue(LogConfig.debugEnabled);
        assertEquals(60_000L, SessionManager.InstanceHolder.INSTANCE.idleTimeout);
        JSONObject cached = new JSONObject(prefs.getString("em_init_config", ""));
        assertEquals(ssid, cached.getString("ssid"));
        assertEquals(2, cached.getJSONObject("evc").getInt("mn"));
        // The bulk size preference is rewritten to the server's value as well.
        assertEquals(2, prefs.getInt("flush_bulk_size", 0));

        // #sdk_init carries its code; atk bit 1 (install) makes #app_install go out.
        assertEquals(200, awaitEvents("#sdk_init").get(0).getJSONObject("event")
                .getJSONObject("props").getInt("#init_code"));
        assertEquals(1, awaitEvents("#app_install").size());
    }
}
