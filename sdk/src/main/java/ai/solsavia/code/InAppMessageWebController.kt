/*
 * Shows one in-app message as HTML in a WebView and tears it down at most once. The companion's
 * show builds a controller on the UI thread, and scheduleShow stores the message and posts
 * showMessage after the message's delay. showMessage checks for an activity and the manager's
 * permission, loads the html and arms a load timeout. The pending BannerShowAction runs when the
 * page finishes, or for type 0 when dataLoaded reports the page height. Attach and detach report
 * shown and dismissed to InAppMessageManager, and page close calls, the back key, swipes, the
 * timeout and detaching all end in release, which an atomic flag guards.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.push.iam.InAppMessageManager
import ai.solsavia.web.BaseJsBridge
import ai.solsavia.web.BaseJsCallback
import ai.solsavia.web.BaseWebController
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

/**
 * In-app message WebView 控制器.
 *
 * 生命周期:
 *  1. show() → 延时后加载 html.
 *  2. WebView 附着到窗口时调 InAppMessageManager.handleShown().
 *  3. release() → 卸载 View 并销毁 WebView.
 */
@Suppress("DEPRECATION")
class InAppMessageWebController(context: Context) : BaseWebController(context),
    View.OnAttachStateChangeListener {

    /**
     * Carries both the delayed show and the load timeout; release clears every pending callback on
     * it, so neither can fire after teardown.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // 保证 release 只执行一次（多入口：onViewDetachedFromWindow / dismiss / 超时）.
    private val released = AtomicBoolean(false)

    // html 加载超时后放弃展示.
    internal val timeoutRunnable = Runnable {
        // Runs only if still posted HTML_LOAD_TIMEOUT_MS after the load starts; the non-animated
        // release removes the views and destroys the WebView at once.
        logW("InApp.IAMController html load timeout, campaignId: $campaignId")
        release(animated = false, animation = AnimationType.NONE)
    }

    /**
     * Pending show action set by showMessage; onPageFinished runs it for non-banner types, and
     * dataLoaded runs and clears it for type 0.
     */
    private var onLoaded: (() -> Unit)? = null

    /**
     * Its type selects the banner path, and dismissWithAnimation takes its exit animation from it.
     */
    private var currentMessage: InAppMessage? = null

    /**
     * Identifies the message to InAppMessageManager in the permission, shown, click and dismissed
     * calls.
     */
    private var campaignId = 0L

    private var testCampaign = false

    /**
     * Height in dp taken from dataLoaded; stays 0 until a banner's page reports it.
     */
    internal var bannerHeight = 0

    /**
     * Overlay that holds the WebView on screen; release plays its exit animation, and
     * releaseWebView empties it and removes it from its parent.
     */
    internal var containerHolder: AnimatedOverlayView? = null

    init {
        // WebView 预热.
        WebViewWarmup.warmUp()
        // Exposes the bridge to page scripts, and the page's close and click calls arrive through
        // jsCallback.
        addJavascriptInterface(BaseJsBridge(this))
        jsCallback = object : BaseJsCallback() {
            override fun close() {
                // JavaScript interface calls arrive off the UI thread, so the dismissal is moved
                // onto it before it touches views.
                ExecutorUtils.runOnUiThread {
                    dismissWithAnimation()
                }
            }

            override fun click(clickJson: JSONObject?) {
                // The page reports a click; the manager tracks it and runs its action.
                InAppMessageManager.instance.handleClick(testCampaign, campaignId, clickJson)
            }
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                logD("InApp.IAMController WebViewClient onPageFinished: $url")
                // Type 0 (banner) is shown from dataLoaded instead, once the page gives its
                // height; without that call the load timeout releases the controller.
                if (currentMessage?.type == 0) {
                    return
                }
                this@InAppMessageWebController.onLoaded?.invoke()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // From API 23 the error carries a code and a description; older devices log the
                // error object as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    logW(
                        "InApp.IAMController WebViewClient onReceivedError "
                                + "url: " + request?.url + ", code: " + error?.errorCode
                                + ", description: " + error?.description
                                + ", campaign: " + campaignId
                    )
                } else {
                    logW(
                        "InApp.IAMController WebViewClient onReceivedError "
                                + "url: " + request?.url + ", code: " + error
                                + ", campaign: " + campaignId
                    )
                }
            }
        }
    }

    /**
     * The page's data is rendered: a banner stores the page's height (dp) and is shown now.
     */
    override fun dataLoaded(height: Int) {
        // Runs on the UI thread, where onPageFinished also reads onLoaded; reports from non-banner
        // types are ignored.
        ExecutorUtils.runOnUiThread {
            if (currentMessage?.type == 0) {
                bannerHeight = height
                val action = onLoaded
                // Shown once, even if the page reports its data again.
                onLoaded = null
                action?.invoke()
            }
        }
    }

    /**
     * The listener is added in setupWebView and removed again when the view detaches.
     */
    override fun onViewAttachedToWindow(v: View) {
        InAppMessageManager.instance.handleShown(testCampaign, campaignId)
    }

    /**
     * WebView 已脱离窗口: 复位附着状态, 通知 manager, 并释放.
     */
    override fun onViewDetachedFromWindow(v: View) {
        // Resets the shared flag so a later container starts out as not attached.
        sAttached.set(false)
        webView.removeOnAttachStateChangeListener(this)
        InAppMessageManager.instance.handleDismissed(testCampaign, campaignId)
        // Non-animated because the view has already left the window; if another path released
        // first, this call returns at once.
        release(animated = false, animation = AnimationType.NONE)
    }

    /** 延时上屏（用 WebView 承载）. */
    fun scheduleShow(testCampaign: Boolean, message: InAppMessage) {
        try {
            this.testCampaign = testCampaign
            this.currentMessage = message
            this.campaignId = message.campaignId

            // Negative delays clamp to 0; for example, a delay of 3 posts showMessage 3000 ms
            // later.
            val delaySeconds = if (message.delaySeconds < 0) 0 else message.delaySeconds
            mainHandler.postDelayed({ showMessage(message) }, delaySeconds * 1000L)
        } catch (t: Throwable) {
            // Any failure while scheduling tears the controller down without animation.
            release(animated = false, animation = AnimationType.NONE)
            ErrorLogger.log(
                t, StringBuilder()
                    .append("InApp.IAMController show in app message failed: ")
            )
        }
    }

    /** 检查可否展示, 然后加载 html. */
    private fun showMessage(message: InAppMessage) {
        val currentActivity = ContextUtils.getActivity()
        // With no current activity the message is dropped rather than retried.
        if (currentActivity == null) {
            logW("InApp.IAMController showMessage failed, activity is null, campaignId: $campaignId")
            release(animated = false, animation = AnimationType.NONE)
            return
        }
        // Asked after the delay has passed, so the manager decides on its state at display time.
        if (!InAppMessageManager.instance.canShowInApp(testCampaign, campaignId)) {
            logW("InApp.IAMController onIAMShown canShowInApp false, campaignId: $campaignId")
            release(animated = false, animation = AnimationType.NONE)
            return
        }

        val showInAppAction = BannerShowAction(
            this@InAppMessageWebController, message, campaignId, currentActivity
        )
        currentMessage?.let {
            val baseUrl = it.baseUrl
            val html = it.html
            loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            onLoaded = showInAppAction
            // Armed once the load has started; if it is still posted after HTML_LOAD_TIMEOUT_MS,
            // timeoutRunnable releases the controller.
            mainHandler.postDelayed(timeoutRunnable, HTML_LOAD_TIMEOUT_MS)
        }
    }

    /**
     * Sets focus and input handling and registers the attach and detach callbacks; type 0
     * dismisses by swipe and other types by the back key, while position chooses which vertical
     * swipe may dismiss a banner.
     */
    fun setupWebView(messageType: Int, position: Int) {
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        // Focus is what lets the WebView receive the back-key events handled below.
        webView.requestFocus()
        webView.addOnAttachStateChangeListener(this)

        if (messageType == 0) {
            webView.setOnTouchListener(object : View.OnTouchListener {
                private var startX = 0f
                private var startY = 0f

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    val x = event.x
                    val y = event.y

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = x
                            startY = y
                            return false
                        }

                        MotionEvent.ACTION_UP -> {
                            val dx = x - startX
                            val dy = y - startY
                            val threshold = 100f

                            // A swipe needs more than 100 px sideways or more than 50 px
                            // vertically; smaller moves return false so taps still reach the page.
                            if (abs(dx) > threshold || abs(dy) > 50f) {
                                // The longer axis decides the direction; for example, dx = 120 and
                                // dy = -60 count as horizontal and give SLIDE_RIGHT.
                                val isHorizontal = abs(dx) > abs(dy)

                                val direction = if (isHorizontal) {
                                    if (dx > 0) AnimationType.SLIDE_RIGHT
                                    else AnimationType.SLIDE_LEFT
                                } else {
                                    if (dy > 0) AnimationType.SLIDE_DOWN
                                    else AnimationType.SLIDE_UP
                                }

                                when (direction) {
                                    AnimationType.SLIDE_UP -> {
                                        logD("InApp.InAppTouchHelper move to dismiss, action top")
                                        // An upward swipe dismisses only for position 0 and a
                                        // downward one only for position 1; the touch is still
                                        // consumed otherwise.
                                        if (position == 0) {
                                            release(true, AnimationType.SLIDE_UP)
                                        }
                                    }

                                    AnimationType.SLIDE_DOWN -> {
                                        logD("InApp.InAppTouchHelper move to dismiss, action bottom")
                                        if (position == 1) {
                                            release(true, AnimationType.SLIDE_DOWN)
                                        }
                                    }

                                    AnimationType.SLIDE_RIGHT -> {
                                        logD("InApp.InAppTouchHelper move to dismiss, action right")
                                        // Sideways swipes dismiss a banner whatever its position.
                                        release(true, AnimationType.SLIDE_RIGHT)
                                    }

                                    AnimationType.SLIDE_LEFT -> {
                                        logD("InApp.InAppTouchHelper move to dismiss, action left")
                                        release(true, AnimationType.SLIDE_LEFT)
                                    }

                                    else -> {}
                                }
                                return true
                            }
                            return false
                        }

                        else -> return false
                    }
                }
            })
        } else {
            webView.setOnKeyListener { _, keyCode, event ->
                try {
                    // Only the key-down of Back is consumed; the key-up and every other key are
                    // left unhandled.
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        logD("InApp.IAMController handleBackPress() : on back button pressed")
                        dismissWithAnimation()
                        return@setOnKeyListener true
                    }
                } catch (t: Throwable) {
                }
                return@setOnKeyListener false
            }
        }
    }

    private fun dismissWithAnimation() {
        val currentMsg = currentMessage
        // Uses the message's configured exit animation, or NONE when no message has been set.
        val animation = if (currentMsg != null) {
            currentMsg.animation.exit
        } else {
            AnimationType.NONE
        }
        release(true, animation)
    }

    /** 释放: 有动画时先播放退出动画再销毁 WebView. */
    fun release(animated: Boolean, animation: AnimationType) {
        try {
            // A repeated call returns here, so the WebView is destroyed once across detach,
            // dismiss, swipe and timeout.
            if (released.get()) return
            released.set(true)
            // Drops the delayed show and the load timeout so neither runs after teardown.
            mainHandler.removeCallbacksAndMessages(null)
            if (animated) {
                val container = containerHolder
                if (container != null) {
                    // Destruction waits for the exit animation's completion callback.
                    container.playExitAnimation(animation) { releaseWebView() }
                }
            } else {
                releaseWebView()
            }
        } catch (t: Throwable) {
            ErrorLogger.log(
                t, StringBuilder()
                    .append("InApp.IAMController release failed: ")
            )
        }
    }

    fun releaseWebView() {
        try {
            logD("InApp.IAMController releaseWebView campaign id: $campaignId")

            // Removing the views detaches the WebView, which fires onViewDetachedFromWindow; its
            // release call then returns early because released is already set.
            containerHolder?.removeAllViews()
            val holder = containerHolder
            if (holder != null) {
                val parent = holder.parent
                if (parent != null) {
                    (parent as ViewGroup).removeView(holder)
                }
            }

            destroy()
        } catch (t: Throwable) {
        }
    }

    companion object {

        private const val HTML_LOAD_TIMEOUT_MS = 30_000L

        /**
         * 记录当前是否有 container 附着在窗口上; 脱离窗口时复位.
         */
        val sAttached = AtomicBoolean(false)

        /**
         * Does nothing without an application context; otherwise it builds the controller on the
         * UI thread, where its WebView has to be created.
         */
        fun show(testCampaign: Boolean, message: InAppMessage) {
            val application = ContextUtils.getApplication()
            if (application != null) {
                ExecutorUtils.runOnUiThread {
                    showOnUiThread(
                        application, testCampaign, message
                    )
                }
            }
        }

        private fun showOnUiThread(
            application: Application, testCampaign: Boolean, message: InAppMessage
        ) {
            // 在主线程构造和调度.
            InAppMessageWebController(application).scheduleShow(testCampaign, message)
        }
    }
}
