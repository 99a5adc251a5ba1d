/*
 * Opens WebViewActivity on a URL and calls each JS bridge method the way a page would. For each
 * call it checks the script answer and the effect: the controller flag, the close button's
 * visibility, the intents started and whether the activity is finishing. Every call goes through
 * call().
 */
package ai.solsavia.web;

import ai.solsavia.web.activity.WebViewActivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebJsMethodsTest {
    /**
     * The answer wraps the callback name passed to invoke around code 0 for success or -1 for
     * failure.
     */
    private static final String OK = "onAnswer({\"code\":0})";
    private static final String FAILED = "onAnswer({\"code\":-1})";

    private WebView webView;

    /** The page's script calls the bridge on the WebView's own thread; returns the SDK's answer to it. */
    private String call(String method, String params) throws InterruptedException {
        BaseJsBridge bridge = (BaseJsBridge) shadowOf(webView).getJavascriptInterface(BaseWebController.JS_BRIDGE_NAME);
        // A separate thread stands in for the page, and join waits at most ten seconds; idling the
        // main looper afterwards runs whatever the bridge posted there, including the answer
        // script.
        Thread page = new Thread(() -> bridge.invoke(method, params, "onAnswer"));
        page.start();
        page.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        // Clearing the recorded script makes a call that answers nothing return null rather than
        // the previous call's answer.
        ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
        return answer;
    }

    /** A page shown by WebViewActivity (openWebview's screen) calls each JS method. */
    @Test
    public void pageMethodsActAndAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("Url", "https://example.com/page")).setup().get();
        // The content view's first child holds the WebView at index 0 and the close button at
        // index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        View closeButton = root.getChildAt(1);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());

        assertEquals(OK, call("jsLoaded", null));
        BaseWebController controller = ReflectionHelpers.getField(activity, "controller");
        assertTrue(controller.isJsLoaded());
        assertEquals(OK, call("dataLoaded", "{\"param\":80}"));

        assertEquals(OK, call("setCloseVisible", "{\"param\":false}"));
        assertEquals(View.GONE, closeButton.getVisibility());
        assertEquals(OK, call("setCloseVisible", "{\"param\":true}"));
        assertEquals(View.VISIBLE, closeButton.getVisibility());

        assertEquals(OK, call("openWebview", "{\"param\":\"https://example.com/next\"}"));
        // getNextStartedActivity takes started intents in order, so these checks must follow the
        // order of the calls.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.com/next", next.getStringExtra("Url"));

        assertEquals(OK, call("openBrowser", "{\"param\":\"https://example.com/b\"}"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/b", browser.getDataString());
        assertEquals(FAILED, call("openBrowser", "{}"));

        assertEquals(FAILED, call("openApp", "{\"param\":\"com.example.absent\"}"));
        ComponentName main = new ComponentName(app, "ai.solsavia.example.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the app's own package gives openApp something to
        // start, unlike the absent package above.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertEquals(OK, call("openApp", "{\"param\":\"" + app.getPackageName() + "\"}"));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        assertEquals(FAILED, call("noSuchMethod", null));
        assertEquals(OK, call("close", null));
        assertTrue(activity.isFinishing());
    }
}
