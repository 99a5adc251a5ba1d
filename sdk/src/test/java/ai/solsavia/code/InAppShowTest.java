/*
 * Checks how a banner campaign is gated and laid out. It tracks "purchase" while in-app is
 * disabled, then with an amount the filter rejects, then with one it accepts, which loads the page
 * after the message's 2 s delay. The banner is attached only once the page reports its height
 * through dataLoaded and is sized from that height. A downward swipe dismisses it.
 */
package ai.solsavia.code;

import ai.solsavia.push.iam.InAppMessageListener;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InAppShowTest extends InAppTestBase {
    @Override
    protected JSONObject serverConfig() throws Exception {
        // Only purchases whose amount is greater than 10 match, and message(0, 2, 2, 1) is type 0
        // with a 2 s delay, the bottom banner the checks below expect.
        return config("purchase", new JSONArray().put(new JSONObject().put("name", "amount").put("operator", "gt").put("value1", 10)),
                message(0, 2, 2, 1));
    }

    /** A matching purchase shows the campaign's banner at the bottom, 120 dp high, after its 2 s delay. */
    @Test
    public void matchingEventShowsBanner() throws Exception {
        EmSdk.init(APP_KEY);
        Activity activity = startActivity();
        awaitInit();
        EmSdk.registerInAppMessageListener(listener);
        // The "gone " listener is unregistered at once; had it stayed, the exact calls list
        // checked at the end would also hold "gone shown 1001".
        InAppMessageListener gone = newListener("gone ");
        EmSdk.registerInAppMessageListener(gone);
        EmSdk.unregisterInAppMessageListener(gone);

        // no in-app while disabled (checked when the event is handled), nor for a purchase the
        // filter (amount > 10) rejects
        EmSdk.setInAppMessageEnabled(false);
        assertFalse(EmSdk.isInAppMessageEnabled());
        EmSdk.track("purchase", new JSONObject().put("amount", 20));
        drainEvents();
        EmSdk.setInAppMessageEnabled(true);
        assertTrue(EmSdk.isInAppMessageEnabled());
        EmSdk.track("purchase", new JSONObject().put("amount", 5));
        drainEvents();
        // Idling 2.5 s covers the 2 s delay, so a page from either rejected purchase would have
        // loaded by now.
        idle(2500);
        assertTrue(RecordingWebView.LOADED.isEmpty());

        long tracked = SystemClock.uptimeMillis();
        EmSdk.track("purchase", new JSONObject().put("amount", 20));
        WebView webView = awaitPage(1);
        assertTrue(SystemClock.uptimeMillis() - tracked >= 2000);
        assertEquals("<p>Offer</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        // Finishing the load does not attach the banner; only the height sent through dataLoaded
        // does.
        assertNull(webView.getParent());
        assertEquals("onAnswer({\"code\":0})", callPage(webView, "dataLoaded", "{\"param\":120}"));
        View banner = (View) webView.getParent();
        assertSame(activity.getWindow().getDecorView(), banner.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // The 120 from dataLoaded is in dp: at density 2.0 the banner is Math.round(240.0) = 240
        // px high.
        assertEquals(Math.round(120 * density), params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertNotNull(banner.getAnimation());
        awaitCall("shown 1001");
        List<JSONObject> shown = awaitEvents("#iam_shown");
        assertEquals("1001", shown.get(0).getJSONObject("event").getJSONObject("props").getString("#campaign_id"));
        // still shown once the 30 s load timeout has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertSame(activity.getWindow().getDecorView(), banner.getParent());

        // a downward swipe dismisses a bottom banner
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 90, 0));
        awaitCall("dismissed 1001");
        assertNull(banner.getParent());
        assertEquals("[shown 1001, dismissed 1001]", calls.toString());
        assertFalse(awaitEvents("#iam_closed").isEmpty());
        assertEquals(1, RecordingWebView.LOADED.size());
    }
}
