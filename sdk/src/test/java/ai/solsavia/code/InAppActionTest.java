/*
 * Drives a full-screen in-app campaign through its page's JS bridge. Tracking "open_shop" loads
 * campaign 1001's page, and the test finishes the load itself. It then calls the bridge's click
 * and close as the page's script would. Each step is checked against the listener's entries in
 * calls and against the #iam_clicked and #iam_closed events, and the close is timed against the
 * WebView's detach.
 */
package ai.solsavia.code;

import ai.solsavia.sdk.EmSdk;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InAppActionTest extends InAppTestBase {
    @Override
    protected JSONObject serverConfig() throws Exception {
        // An empty filter array lets every open_shop event match, and message type 1 with no delay
        // is the full-screen kind that the height check below expects.
        return config("open_shop", new JSONArray(), message(1, 0, 5, 5));
    }

    /** A click on a full-screen in-app runs its custom action; the page's close fades it out. */
    @Test
    public void pageClickAndClose() throws Exception {
        EmSdk.init(APP_KEY);
        startActivity();
        awaitInit();
        EmSdk.registerInAppMessageListener(listener);
        EmSdk.track("open_shop");
        WebView webView = awaitPage(1);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        View page = (View) webView.getParent();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);
        awaitCall("shown 1001");

        // The kvs value is itself a JSON string inside the param, hence the double escaping, and
        // it reaches the custom-action callback parsed into the map {coupon=X1}.
        callPage(webView, "click", "{\"param\":{\"type\":0,\"actId\":7,\"kvs\":\"{\\\"coupon\\\":\\\"X1\\\"}\"}}");
        awaitCall("custom {coupon=X1}");
        awaitCall("clicked 1001 type 0 url ");
        List<JSONObject> clicked = awaitEvents("#iam_clicked");
        assertEquals("1001", clicked.get(0).getJSONObject("event").getJSONObject("props").getString("#campaign_id"));

        // the page's close plays the 300 ms fade-out, then removes the page
        long[] detached = {0};
        // The one-element array lets the anonymous listener store the detach time where the test
        // can read it.
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                detached[0] = SystemClock.uptimeMillis();
            }
        });
        long closing = SystemClock.uptimeMillis();
        assertEquals("onAnswer({\"code\":0})", callPage(webView, "close", null));
        awaitCall("dismissed 1001");
        assertTrue(detached[0] - closing >= 300);
        assertNull(page.getParent());
        List<JSONObject> closed = awaitEvents("#iam_closed");
        assertEquals("1001", closed.get(0).getJSONObject("event").getJSONObject("props").getString("#campaign_id"));
    }
}
