/*
 * Checks that when the server config sets atkf to 1, its atk bit mask of install plus click
 * replaces the types the app enables. The app asks for crash and screen view, yet install still
 * arrives exactly once. A crash is passed on to the earlier handler but never recorded. autoTrack
 * stores an event only when every bit of its second argument lies in the server mask, whatever the
 * first argument holds.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's config has priority (atkf 1): its atk mask (install and click) decides, not the app's list. */
public class AutoTrackServerTest extends AutoTrackTestBase {
    static final int INSTALL = AutoTrackEventType.TRACK_INSTALL.value();
    static final int CRASH = AutoTrackEventType.TRACK_CRASH.value();
    static final int CLICK = AutoTrackEventType.TRACK_CLICK.value();
    static final int SCREEN = AutoTrackEventType.TRACK_SCREEN_VIEW.value();

    @Override
    protected JSONObject serverConfig() throws Exception {
        JSONObject config = super.serverConfig();
        // atkf 1 gives the server the decision, and atk INSTALL|CLICK limits auto-tracking to
        // those two types.
        config.getJSONObject("init").put("atkf", 1).put("atk", INSTALL | CLICK);
        return config;
    }

    @Test
    public void serverMaskDecidesOverTheList() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Collects whatever the crash handler chain passes on, so the test can see the crash
        // arrive without the run ending.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        EmSdk.init(APP_KEY);
        startActivity();
        // Neither of the listed types is in the server mask, so this list should change nothing.
        EmSdk.enableAutoTrack(Arrays.asList(AutoTrackEventType.TRACK_CRASH, AutoTrackEventType.TRACK_SCREEN_VIEW));
        // the install comes from the server's mask alone, once the config is applied
        assertEquals(1, awaitEvents("#app_install").size());

        RuntimeException crash = new RuntimeException("not recorded");
        // Calls the default handler in place at this point, which runs the SDK's handling in front
        // of the test's collector.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Arrays.asList(crash), handedOn);

        // CLICK is in the mask, so srv_click is stored even with 0 as the first argument.
        EmSdk.autoTrack(0, CLICK, "srv_click", null);
        // SCREEN is outside the mask, so srv_screen is dropped.
        EmSdk.autoTrack(CLICK | SCREEN, SCREEN, "srv_screen", null);
        // Partly outside the mask is enough to drop srv_partial: CLICK fits but CRASH does not.
        EmSdk.autoTrack(CRASH | CLICK, CRASH | CLICK, "srv_partial", null);
        flushAll();

        assertFalse(stored("srv_click").isEmpty());
        assertTrue(stored("srv_screen").isEmpty());
        assertTrue(stored("srv_partial").isEmpty());
        // The handler ran, but CRASH is not in the server mask, so no crash event exists.
        assertTrue(stored("#app_crash").isEmpty());
        // After the flush there is still exactly one install: the server-driven install is not
        // repeated.
        assertEquals(1, stored("#app_install").size());
    }
}
