package ai.solsavia.code;

import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.app.Notification;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static ai.solsavia.push.PushNotificationTest.awaitNotification;
import static ai.solsavia.push.PushNotificationTest.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InAppPreviewTest extends InAppTestBase {
    @Override
    protected JSONObject serverConfig() throws Exception {
        // The key p-1 is the iam_preview_id the push carries. Id 9001 keeps the preview's listener
        // calls apart from campaign 1001.
        return super.serverConfig().put("previews", new JSONObject().put("p-1", message(1, 0, 5, 5).put("id", 9001).put("html", "<p>Preview</p>")));
    }

    /** Tapping the notification of a push that carries iam_preview_id shows the server's preview message over the app. */
    @Test
    public void pushTapShowsPreview() throws Exception {
        EmSdk.init(APP_KEY);
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        Activity host = hostController.get();
        awaitInit();
        EmSdk.registerInAppMessageListener(listener);

        // a preview push arrives and the user taps its notification: PushActionActivity starts over
        // the app, finishes at once and the app comes back to the front before it is destroyed
        EmSdk.handleRemoteMessage(push(new JSONObject().put("iam_preview_id", "p-1").put("title", "Summer")
                .put("notification_id", 7)).toString());
        Notification notification = awaitNotification(app, 7);
        // This order is what a tap does: the host pauses, PushActionActivity starts, the host
        // resumes, then the tap activity is destroyed.
        hostController.pause();
        ActivityController<PushActionActivity> tap = Robolectric.buildActivity(PushActionActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).create();
        hostController.resume();
        tap.destroy();
        WebView webView = awaitPage(1);
        assertEquals("<p>Preview</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        View page = (View) webView.getParent();
        // The preview goes over the host's decor view, not over the short-lived
        // PushActionActivity.
        assertSame(host.getWindow().getDecorView(), page.getParent());
        awaitCall("shown 9001");

        // the back key dismisses a full-screen in-app: the focused WebView's engine hands the key to
        // the view's OnKeyListener (Robolectric's WebView has no engine to do it)
        Object listeners = ReflectionHelpers.getField(webView, "mListenerInfo");
        View.OnKeyListener onKey = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        assertTrue(onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitCall("dismissed 9001");
        assertNull(page.getParent());
        // Back only dismisses the in-app; the host activity stays.
        assertFalse(host.isFinishing());
    }
}
