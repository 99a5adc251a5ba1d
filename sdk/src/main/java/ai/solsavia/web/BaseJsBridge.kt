package ai.solsavia.web

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.web.utils.WebUtils
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * The JS entry of a controller's page: runs the JsMethods handler the page names.
 */
open class BaseJsBridge(private val controller: BaseWebController) {

    /**
     * @param method JsMethods name, e.g. "close"
     * @param params JSON object text, e.g. {"param": true}; may be null
     * @param callback the page's function that receives {"code": 0 | -1, "data": ...}
     */
    @JavascriptInterface
    fun invoke(method: String?, params: String?, callback: String?) {
        logD("JsBridge invoke $method, params: $params, callback: $callback")
        val handler = JsMethods.getJsMethodHandler(method)
        // A name that was never registered and one registered with a null handler both end here,
        // and the page gets code -1.
        if (handler == null) {
            logW("JsBridge invoke failed, unknown method: $method")
            WebUtils.invokeFailed(controller, callback)
            return
        }
        // JSONObject throws on text that is not a JSON object. This catch also takes any exception
        // from the handler, so the page always hears -1 instead of the error reaching the bridge
        // thread.
        try {
            val data = if (params.isNullOrEmpty()) null else JSONObject(params)
            handler.handle(controller, data, callback)
        } catch (t: Throwable) {
            logW("JsBridge invoke $method failed: " + t.message)
            WebUtils.invokeFailed(controller, callback)
        }
    }
}
