/*
 * A full-screen activity that loads one URL into a BaseWebController's WebView and lays a close
 * button over its top end corner. Calls from the page's JS bridge do not arrive on the UI thread,
 * so the callbacks post finish and visibility changes to it. Back first walks the WebView history
 * and only leaves when none is left. onDestroy tears the controller down.
 */
package ai.solsavia.web.activity

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ScreenUtils
import ai.solsavia.web.BaseJsBridge
import ai.solsavia.web.BaseJsCallback
import ai.solsavia.web.BaseWebController
import ai.solsavia.web.CustomWebViewClient
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows the page of the "Url" extra (openWebview, nativewebview://) with CustomWebViewClient;
 * the page may close it or hide its close button through the JS bridge.
 */
class WebViewActivity : Activity() {

    private var controller: BaseWebController? = null
    private var closeView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent?.getStringExtra("Url")
        // Without a URL there is nothing to show, so the activity closes before any WebView is
        // built.
        if (url.isNullOrEmpty()) {
            logW("WebViewActivity finish, Url is empty")
            finish()
            return
        }
        val webController = BaseWebController(this)
        controller = webController
        // The client is set before loadUrl at the end, so it sees the first page load.
        webController.webViewClient = CustomWebViewClient()
        webController.addJavascriptInterface(BaseJsBridge(webController))
        // The callback reads closeView, which is assigned further down. A visibility call that
        // arrives before that has no view to change.
        webController.jsCallback = object : BaseJsCallback() {
            override fun close() {
                runOnUiThread { finish() }
            }

            override fun setCloseVisible(visible: Boolean) {
                runOnUiThread { closeView?.visibility = if (visible) View.VISIBLE else View.GONE }
            }
        }

        val root = FrameLayout(this)
        root.addView(
            webController.webView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // 40 dp becomes, for example, 60 px at density 1.5, giving a square close button.
        val size = ScreenUtils.dip2px(this, 40f)
        val close = ImageView(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setOnClickListener { finish() }
        }
        // Added after the WebView, so in the FrameLayout it is drawn on top of the page.
        root.addView(close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        closeView = close
        setContentView(root)

        // Loading starts only after the layout is set, with the client, bridge and callback all in
        // place.
        webController.webView.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val webView = controller?.webView
        // canGoBack is true while the page has history, so back presses step through pages before
        // closing the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Destroying the controller stops loading, removes the WebView from the layout and drops
        // its bridge. The field is then nulled, so a later back press finds no WebView.
        controller?.destroy()
        controller = null
        super.onDestroy()
    }
}
