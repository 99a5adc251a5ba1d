package ai.solsavia.code;

import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InAppPreviewTest extends InAppTestBase {
    @Override
    protected JSONObject serverConfig() throws Exception {
        return super.serverConfig().put("previews", new JSONObject().put("p-1", message(1, 0, 5, 5).put("id", 9001).put("html", "<p>Preview</p>")));
    }

    /** Tapping a push that carries iam_preview_id shows the server's preview message over the app. */
    @Test
    public void pushTapShowsPreview() throws Exception {
        EmSdk.init(APP_KEY);
        Activity host = startActivity();
        awaitInit();
        EmSdk.registerInAppMessageListener(listener);

        // the push's tap, as PushActionActivity hands it on
        String payload = new JSONObject().put("iam_preview_id", "p-1").put("title", "Summer").toString();
        PushHelper.INSTANCE.handleNotificationResponse(host, 7, payload);
        WebView webView = awaitPage(1);
        assertEquals("<p>Preview</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        View page = (View) webView.getParent();
        assertSame(host.getWindow().getDecorView(), page.getParent());
        awaitCall("shown 9001");

        // the back key dismisses a full-screen in-app: the focused WebView's engine hands the key to
        // the view's OnKeyListener (Robolectric's WebView has no engine to do it)
        Object listeners = ReflectionHelpers.getField(webView, "mListenerInfo");
        View.OnKeyListener onKey = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        assertTrue(onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitCall("dismissed 9001");
        assertNull(page.getParent());
        assertFalse(host.isFinishing());
    }
}
