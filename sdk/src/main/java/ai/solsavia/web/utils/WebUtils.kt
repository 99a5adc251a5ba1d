package ai.solsavia.web.utils

import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.web.BaseWebController
import android.os.Build
import org.json.JSONObject

/**
 * Answers a page's callback: callback({"code": 0, "data": ...}) on success, code -1 on failure.
 */
object WebUtils {
    /**
     * Accepts a JS name with optional dots, such as cb or app.onResult. A name with parentheses,
     * quotes or spaces is refused, because it is pasted into the script as it stands.
     */
    private val CALLBACK_NAME = Regex("[A-Za-z_$][\\w$.]*")

    @JvmStatic
    fun invokeSuccess(controller: BaseWebController?, callback: String?, data: Any?) {
        val result = JSONObject().put("code", 0)
        if (data != null) result.put("data", data)
        invokeCallback(controller, callback, result)
    }

    @JvmStatic
    fun invokeFailed(controller: BaseWebController?, callback: String?) {
        invokeCallback(controller, callback, JSONObject().put("code", -1))
    }

    private fun invokeCallback(controller: BaseWebController?, callback: String?, result: JSONObject) {
        // A page that wants no answer passes no callback; only a plain function name is run.
        if (controller == null || callback.isNullOrEmpty() || !CALLBACK_NAME.matches(callback)) return
        // For example, cb({"code":0}) or cb({"code":-1}).
        val script = "$callback($result)"
        // Handlers run on the JS bridge thread, but the WebView may only be driven from the UI
        // thread.
        ExecutorUtils.runOnUiThread {
            if (controller.isDestroyed) return@runOnUiThread
            // evaluateJavascript exists from API 19. Older versions run the same script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                controller.webView.evaluateJavascript(script, null)
            } else {
                controller.webView.loadUrl("javascript:$script")
            }
        }
    }
}
