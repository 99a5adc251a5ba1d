package ai.solsavia.sdk;

import ai.solsavia.server.SdkServer;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test as a host app would: the server replacement on 127.0.0.1, the app's manifest
 * meta-data (app key, server address) pointing at it. The SDK's singletons live for the whole
 * JVM (one per test class), so a class inits the SDK once, in its first Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The only key the server accepts; any other appk gets 403.
     */
    protected static final String APP_KEY = "test-app-key";

    /**
     * Static, so that under sharedServer it outlives each test instance.
     */
    protected static SdkServer shared;

    protected Application app;
    protected SdkServer server;

    /**
     * True for a class whose tests share one server: the SDK reads its server address once, from
     * the first test's app. Only for tests that need no activity lifecycle of their own (the SDK
     * follows the first test's app only).
     */
    protected boolean sharedServer() {
        // By default each test gets a server of its own.
        return false;
    }

    /** The server's config; a test class overrides it to change the init config or messages. */
    protected JSONObject serverConfig() throws Exception {
        // Default init config: bulk size 1, 5 s interval, 30 s idle session.
        return new JSONObject()
                .put("init", new JSONObject()
                        .put("d", 0).put("atk", 0).put("atkf", 0)
                        .put("sesc", new JSONObject().put("idle", 30).put("quiet", 0))
                        .put("evc", new JSONObject().put("mn", 1).put("ci", 5)));
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (sharedServer() && shared != null) {
            server = shared;
        } else {
            // Port 0 lets the system pick a free port; getPort reads it back for HOST.
            server = new SdkServer(0, APP_KEY, serverConfig());
            server.start();
            if (sharedServer()) shared = server;
        }
        // Robolectric's package info stands in for the manifest; meta-data may be null, so a
        // Bundle is made first.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("ai.solsavia.sdk.HOST", "http://127.0.0.1:" + server.getPort());
        info.metaData.putString("ai.solsavia.sdk.APP_KEY", APP_KEY);
    }

    @After
    public void stopServer() {
        // A shared server is never stopped here and runs until the JVM ends.
        if (!sharedServer()) server.stop();
    }

    /** Opens an Activity as the host app would; the first one completes a pending init. */
    protected Activity startActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets the device run: the main looper and its clock move on by ms, and worker threads get real time. */
    protected void idle(long ms) throws InterruptedException {
        // Steps of 50 ms round ms up, e.g. 120 runs 150. idleFor moves only the main looper's
        // clock; the sleep gives background threads real time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The events of that name the server stored, waiting up to ten seconds for at least one. */
    protected List<JSONObject> awaitEvents(String eid) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        // 100 rounds of idle(100), about ten seconds; it stops as soon as one event matches.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            idle(100);
            for (JSONObject stored : server.getEvents()) {
                if (eid.equals(stored.optJSONObject("event").optString("eid"))) found.add(stored);
            }
        }
        return found;
    }
}
