/*
 * Tracks "app_open" after EmSdk.init but before init has completed, then checks that the event is
 * kept and matched once init succeeds. The page loads only after startActivity and awaitInit.
 * After half a second more of idling exactly one page has been loaded, so the held event led to a
 * single show.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.sdk.EmSdk;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InAppPendingTest extends InAppTestBase {
    @Override
    protected JSONObject serverConfig() throws Exception {
        return config("app_open", new JSONArray(), message(1, 0, 0, 0));
    }

    /** An event tracked before init succeeds is matched against the campaigns once it does, once. */
    @Test
    public void eventBeforeInitShowsAfterInit() throws Exception {
        EmSdk.init(APP_KEY);
        EmSdk.registerInAppMessageListener(listener);
        EmSdk.track("app_open");
        // Makes sure the event thread has handled the event before init is checked to be still
        // pending.
        drainEvents();
        assertFalse(InitManager.getInstance().isInit());

        startActivity();
        awaitInit();
        WebView webView = awaitPage(1);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        awaitCall("shown 1001");
        assertFalse(awaitEvents("#iam_shown").isEmpty());
        drainEvents();
        idle(500);
        assertEquals(1, RecordingWebView.LOADED.size());
    }
}
