/*
 * Runs the app-list path with atkf 0. Enabling install and crash twice must still give one
 * install. A crash must be on the server before the earlier handler receives it, even while the
 * event worker is kept busy. autoTrack stores an event only when its second argument's bits lie
 * within its first argument's bits.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.EmSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** enableAutoTrack(list) with a server config that leaves the app's list in charge (atkf 0). */
public class AutoTrackTest extends AutoTrackTestBase {
    static final int CLICK = AutoTrackEventType.TRACK_CLICK.value();
    static final int SCREEN = AutoTrackEventType.TRACK_SCREEN_VIEW.value();

    @Test
    public void listedTypesTrackInstallOnceAndCrashAndBitsGateAutoTrack() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        List<Boolean> crashAlreadyOnServer = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handedOn.add(e);
            // Records, at the moment the earlier handler is reached, whether the crash is already
            // on the test server.
            crashAlreadyOnServer.add(server.getEvents().toString().contains("#app_crash"));
        });
        EmSdk.init(APP_KEY);
        startActivity();
        List<AutoTrackEventType> types =
                Arrays.asList(AutoTrackEventType.TRACK_INSTALL, AutoTrackEventType.TRACK_CRASH);
        EmSdk.enableAutoTrack(types);
        // The same list a second time must not send a second install.
        EmSdk.enableAutoTrack(types);

        // The upload runs later than the SDK's own work (the worker is busy for 0.5 s): the crash
        // is still on the server before the previous handler ends the process.
        EventHub.InstanceHolder.INSTANCE.worker.handler.post(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        });
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The crash is passed on exactly once, and as the same object.
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        // A single true shows the upload finished before the handler chain reached the test's
        // handler, despite the half-second block on the worker.
        assertEquals(Arrays.asList(true), crashAlreadyOnServer);

        // CLICK lies within CLICK|SCREEN, so auto_on is stored with its property k.
        EmSdk.autoTrack(CLICK | SCREEN, CLICK, "auto_on", new JSONObject().put("k", 1));
        // SCREEN is not within CLICK, so auto_off is dropped.
        EmSdk.autoTrack(CLICK, SCREEN, "auto_off", null);
        flushAll();

        assertEquals(1, stored("#app_install").size());
        List<JSONObject> crashes = stored("#app_crash");
        assertEquals(1, crashes.size());
        String reason = crashes.get(0).getString("#crash_reason");
        // The reason must begin with the exception's toString text. Anything after it, such as
        // stack lines, is not checked.
        assertTrue(reason, reason.startsWith("java.lang.IllegalStateException: boom"));
        List<JSONObject> on = stored("auto_on");
        assertEquals(1, on.size());
        assertEquals(1, on.get(0).getInt("k"));
        assertTrue(stored("auto_off").isEmpty());
    }
}
