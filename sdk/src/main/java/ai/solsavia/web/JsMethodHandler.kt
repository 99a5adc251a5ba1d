package ai.solsavia.web

import org.json.JSONObject

/**
 * Native side of one JS method. Runs on the WebView's JS bridge thread, not the UI thread.
 */
interface JsMethodHandler {
    /**
     * @param data the page's arguments, usually {"param": ...}
     * @param callback name of the page's JS function to answer through WebUtils
     */
    fun handle(controller: BaseWebController?, data: JSONObject?, callback: String?)
}
