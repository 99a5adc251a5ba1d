package ai.solsavia.code;

import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.push.iam.InAppMessageListener;
import ai.solsavia.push.iam.model.InAppAction;
import ai.solsavia.push.iam.model.InAppCampaign;
import ai.solsavia.sdk.SdkTestBase;
import ai.solsavia.web.BaseJsBridge;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-app runs against the server replacement. The test does the WebView engine's part: it finishes
 * a page's load and calls the page's JS bridge as the page's script would.
 */
@Config(shadows = InAppTestBase.RecordingWebView.class)
public abstract class InAppTestBase extends SdkTestBase {
    /** What the app's InAppMessageListener was told, e.g. "shown 1001", "clicked 1001 type 1 url x". */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * An untagged listener, so its entries read exactly as "shown 1001".
     */
    protected final InAppMessageListener listener = newListener("");

    /**
     * The tag prefixes every entry, so calls from a second listener can be told apart.
     */
    protected InAppMessageListener newListener(String tag) {
        return new InAppMessageListener() {
            public void onInAppMessageShown(InAppCampaign m) {
                calls.add(tag + "shown " + m.getCampaignId());
            }

            public void onInAppMessageClicked(InAppCampaign m, InAppAction a) {
                calls.add(tag + "clicked " + m.getCampaignId() + " type " + a.getActionType() + " url " + a.getUrl());
            }

            public void onInAppMessageDismissed(InAppCampaign m) {
                calls.add(tag + "dismissed " + m.getCampaignId());
            }

            public void handleInAppMessageCustomAction(Map<String, ?> data) {
                calls.add(tag + "custom " + data);
            }
        };
    }

    /** The init config with one in-app campaign for eid and the server's message for it. */
    protected JSONObject config(String eid, JSONArray filters, JSONObject message) throws Exception {
        // The global delay, day cap, cooldown and next-show hours are all 0. Only the event id and
        // filters decide a show.
        JSONObject config = super.serverConfig();
        config.getJSONObject("init").put("iam", new JSONObject().put("delay", 0).put("cs", new JSONArray()
                .put(new JSONObject().put("id", 1001).put("name", "Welcome back").put("dCap", 0).put("delay", 0)
                        .put("iggd", 0).put("eid", eid).put("prio", 1).put("fo", "and").put("fs", filters).put("rh", 0))));
        // Messages are keyed by campaign id as a string and must match the campaign's id 1001.
        return config.put("messages", new JSONObject().put("1001", message));
    }

    /**
     * Type 0 is used for banners and 1 for full-screen. The delay is in seconds: 2 gives the 2000
     * ms checked in InAppShowTest.
     */
    protected static JSONObject message(int type, int delay, int animIn, int animOut) throws Exception {
        return new JSONObject().put("id", 1001).put("type", type).put("base", "https://example.com/")
                .put("html", "<p>Offer</p>").put("delay", delay)
                .put("anim", new JSONObject().put("in", animIn).put("out", animOut)).put("pos", 1).put("margin", 16);
    }

    protected void awaitInit() throws InterruptedException {
        // Polls up to 100 × 100 ms, so at most 10 s of looper time.
        for (int i = 0; i < 100 && !InitManager.getInstance().isInit(); i++) idle(100);
        assertTrue(InitManager.getInstance().isInit());
    }

    /** Waits until the SDK's event thread has handled every event tracked so far (and its in-app fetch). */
    protected void drainEvents() throws Exception {
        // The pool runs tasks one at a time in order, so this empty task finishes only after every
        // task queued before it.
        SingleThreadUtils.getSinglePool().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Waits until count pages were given to WebViews, and returns the last one's WebView. */
    protected WebView awaitPage(int count) throws InterruptedException {
        // count is 1-based; the page returned is LOADED.get(count - 1).
        for (int i = 0; i < 100 && RecordingWebView.LOADED.size() < count; i++) idle(100);
        assertTrue("pages loaded: " + RecordingWebView.LOADED.size(), RecordingWebView.LOADED.size() >= count);
        return RecordingWebView.LOADED.get(count - 1);
    }

    /**
     * The page's script calls the bridge (on a thread of the WebView's own, as a WebView does); returns
     * the script the SDK ran on the main thread to answer the page's callback.
     */
    protected String callPage(WebView webView, String method, String params) throws InterruptedException {
        BaseJsBridge bridge = (BaseJsBridge) shadowOf(webView).getJavascriptInterface("EmWebBridge");
        // A real WebView calls the bridge on its own thread, so the SDK must hop to the main
        // thread to answer.
        Thread page = new Thread(() -> bridge.invoke(method, params, "onAnswer"));
        page.start();
        // The join is capped so a hung invoke fails the next assertion instead of blocking the
        // run.
        page.join(10_000);
        // The answer is posted to the main looper; idling runs it before the evaluated script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected void awaitCall(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) idle(100);
        assertTrue(call + " not in " + calls, calls.contains(call));
    }

    /** Keeps every WebView that was given a page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it spans every WebView of the run. Copy-on-write lets the test read it while
         * pages are added.
         */
        static final List<WebView> LOADED = new CopyOnWriteArrayList<>();

        @RealObject
        private WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // super records the load, so getLastLoadDataWithBaseURL still returns this page.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Keeps the real WebView, because tests call its listeners and parent.
            LOADED.add(real);
        }
    }
}
