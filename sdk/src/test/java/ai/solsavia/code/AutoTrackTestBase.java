package ai.solsavia.code;

import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;
import ai.solsavia.server.SdkServer;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public abstract class AutoTrackTestBase extends SdkTestBase {
    private static SdkServer shared;
    private static int markers;

    /**
     * True for a class whose tests share one server: the SDK reads its server address once, from
     * the first test's app. Only for tests that need no activity lifecycle of their own (the SDK
     * follows the first test's app only).
     */
    protected boolean sharedServer() {
        return false;
    }

    @Before
    @Override
    public void startServer() throws Exception {
        if (!sharedServer()) {
            super.startServer();
            return;
        }
        app = RuntimeEnvironment.getApplication();
        if (shared == null) {
            shared = new SdkServer(0, APP_KEY, serverConfig());
            shared.start();
        }
        server = shared;
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("ai.solsavia.sdk.HOST", "http://127.0.0.1:" + server.getPort());
        info.metaData.putString("ai.solsavia.sdk.APP_KEY", APP_KEY);
    }

    @After
    @Override
    public void stopServer() {
        if (!sharedServer()) super.stopServer();
    }

    /** Tracks a marker, flushes and waits for it: the events saved before it are then on the server. */
    protected void flushAll() throws Exception {
        String marker = "marker_" + (++markers);
        EmSdk.track(marker);
        EmSdk.flush();
        if (awaitEvents(marker).isEmpty()) throw new AssertionError("no upload");
    }

    /** The properties of the events of that name the server holds now. */
    protected List<JSONObject> stored(String eid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : server.getEvents()) {
            JSONObject event = record.getJSONObject("event");
            if (eid.equals(event.getString("eid"))) found.add(event.getJSONObject("props"));
        }
        return found;
    }
}
