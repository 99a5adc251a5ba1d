package ai.solsavia.analyse.core;

import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.code.EventReporter;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import static ai.solsavia.common.log.SLogKt.sLogW;

/**
 * The "EventTracker_JS_Bridge" object of setJsBridge: a page calls
 * EventTracker_JS_Bridge.track('{"eid": "...", "props": {...}}') to save an event.
 */
public class JsInterface {
    private static final String TAG = JsInterface.class.getSimpleName() + ": ";

    /**
     * The WebView calls this on a background thread. Malformed JSON is only logged here, and
     * nothing is thrown back to the page.
     */
    @JavascriptInterface
    public void track(final String event) {
        if (TextUtils.isEmpty(event)) {
            sLogW(TAG + "track return, event is empty");
            return;
        }
        // Saved on the same single thread as native events, so their order is kept.
        SingleThreadUtils.getSinglePool().execute(() -> {
            try {
                EventReporter.InstanceHolder.INSTANCE.saveHtmlEvent(new JSONObject(event));
            } catch (Exception e) {
                sLogW(TAG + "track failed, invalid event: " + event);
            }
        });
    }
}
