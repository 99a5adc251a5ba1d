package ai.solsavia.web

import ai.solsavia.common.log.logW
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Owns a WebView and the JS callback of the page it shows.
 */
open class BaseWebController(val context: Context) {

    val webView: WebView = WebView(context)

    var jsCallback: BaseJsCallback? = null

    var webViewClient: WebViewClient? = null
        set(value) {
            field = value
            // Setting null leaves the WebView's current client in place instead of clearing it.
            if (value != null) webView.webViewClient = value
        }

    /** Set by the page's jsLoaded call. */
    @Volatile
    var isJsLoaded = false

    /**
     * Volatile because isJsLoaded and isDestroyed are written and read on different threads: the
     * JS bridge thread and the UI thread.
     */
    @Volatile
    var isDestroyed = false
        private set

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    fun addJavascriptInterface(bridge: BaseJsBridge) {
        webView.addJavascriptInterface(bridge, JS_BRIDGE_NAME)
    }

    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The flag is cleared before loading, so a jsLoaded sent by the previous page does not
        // count for the new one.
        isJsLoaded = false
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    /**
     * The page's data is rendered.
     * @param height the page's content height in dp, 0 when the page gives none
     */
    open fun dataLoaded(height: Int) {}

    fun setCloseVisible(visible: Boolean) {
        jsCallback?.setCloseVisible(visible)
    }

    fun close() {
        jsCallback?.close()
    }

    fun click(clickJson: JSONObject?) {
        jsCallback?.click(clickJson)
    }

    open fun destroy() {
        // A second call returns here. WebUtils also checks isDestroyed and drops any answer queued
        // for this controller.
        if (isDestroyed) return
        isDestroyed = true
        // Any exception from these steps is only logged. The flag is already set, so a later call
        // will not try again.
        try {
            webView.stopLoading()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.removeJavascriptInterface(JS_BRIDGE_NAME)
            webView.destroy()
        } catch (t: Throwable) {
            logW("BaseWebController destroy failed: " + t.message)
        }
    }

    companion object {
        /** The page calls window.EmWebBridge.invoke(method, paramsJson, callbackName). */
        const val JS_BRIDGE_NAME = "EmWebBridge"
    }
}
