/*
 * Keeps a registry of named handlers that web-page JavaScript can call; each built-in handler
 * reads its argument from the "param" field of the incoming JSON, acts on the BaseWebController or
 * launches an intent, then reports back to the page through WebUtils.invokeSuccess or invokeFailed
 * with the given callback. The built-in handlers are registered once when the object initializes;
 * addJsMethodHandler can add or replace entries afterwards, and getJsMethodHandler looks one up by
 * name.
 */
package ai.solsavia.web

import ai.solsavia.code.IntentLauncher
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.web.activity.WebViewActivity
import ai.solsavia.web.utils.WebUtils

import android.content.Intent

import java.util.HashMap

import org.json.JSONObject

internal object JsMethods {

    /**
     * Keyed by the JavaScript method name; values are nullable because addJsMethodHandler stores
     * whatever handler it is given.
     */
    private val JS_METHOD_HANDLERS = HashMap<String, JsMethodHandler?>()

    init {
        JS_METHOD_HANDLERS["openBrowser"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                val url = data?.optString("param")
                // A missing param gives an empty string from optString and a null data object
                // gives null, so both report failure.
                if (url.isNullOrEmpty()) {
                    WebUtils.invokeFailed(controller, callback)
                } else {
                    IntentLauncher.openBrowser(url)
                    WebUtils.invokeSuccess(controller, callback, null)
                }
            }
        }
        JS_METHOD_HANDLERS["openWebview"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                val url = data?.optString("param")
                // Only a null data object skips launching; success is reported either way, even
                // for an empty url.
                if (url != null) {
                    val currentActivity = ContextUtils.getActivity()
                    val app = ContextUtils.getApplication()
                    // The current activity is preferred as the launch context; the application
                    // context needs the new-task flag set below.
                    val intent = if (currentActivity != null) Intent(
                        currentActivity,
                        WebViewActivity::class.java
                    ) else Intent(app, WebViewActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Url", url)
                    if (currentActivity != null) {
                        currentActivity.startActivity(intent)
                    } else {
                        app!!.startActivity(intent)
                    }
                }
                WebUtils.invokeSuccess(controller, callback, null)
            }
        }
        // openApp takes a package name and starts that app's launch intent from the application
        // context.
        JS_METHOD_HANDLERS["openApp"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                val packageName = data?.optString("param")
                if (packageName.isNullOrEmpty()) {
                    WebUtils.invokeFailed(controller, callback)
                    return
                }
                try {
                    // A null intent means no launchable app for that package and is reported as
                    // failure; any exception while starting is also reported as failure.
                    val pkgIntent = IntentLauncher
                        .getAppOpenIntent(ContextUtils.getApplication(), packageName)
                    if (pkgIntent == null) {
                        WebUtils.invokeFailed(controller, callback)
                        return
                    }
                    ContextUtils.getApplication()?.startActivity(pkgIntent)
                    WebUtils.invokeSuccess(controller, callback, null)
                } catch (t: Throwable) {
                    WebUtils.invokeFailed(controller, callback)
                }
            }
        }
        JS_METHOD_HANDLERS["jsLoaded"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                // Setting isJsLoaded records that the page's script has announced it is ready.
                controller?.isJsLoaded = true
                WebUtils.invokeSuccess(controller, callback, null)
            }
        }
        JS_METHOD_HANDLERS["dataLoaded"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                // "param" is the page's content height in dp (a banner is sized by it).
                controller?.dataLoaded(data?.optInt("param") ?: 0)
                WebUtils.invokeSuccess(controller, callback, null)
            }
        }
        JS_METHOD_HANDLERS["setCloseVisible"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                // optBoolean gives false when param is missing, so a data object without param
                // hides the close button, while a null data object leaves it unchanged.
                val visible = data?.optBoolean("param")
                if (visible != null) {
                    controller?.setCloseVisible(visible)
                }
                WebUtils.invokeSuccess(controller, callback, null)
            }
        }
        JS_METHOD_HANDLERS["close"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                controller?.close()
                WebUtils.invokeSuccess(controller, callback, null)
            }
        }
        JS_METHOD_HANDLERS["click"] = object : JsMethodHandler {
            override fun handle(
                controller: BaseWebController?,
                data: JSONObject?,
                callback: String?
            ) {
                // "param" is the clicked action: type, url, actId, kvs.
                controller?.click(data?.optJSONObject("param"))
                WebUtils.invokeSuccess(controller, callback, null)
            }
        }
    }

    /**
     * Add or replace the implementation of a JS method.
     * @param method The JS method name.
     * @param handler The JS method handler.
     */
    @JvmStatic
    fun addJsMethodHandler(method: String?, handler: JsMethodHandler?) {
        // A null method name is ignored, and an existing name is overwritten.
        if (method == null) return
        JS_METHOD_HANDLERS[method] = handler
    }

    @JvmStatic
    fun getJsMethodHandler(method: String?): JsMethodHandler? {
        // A null name returns null, and so does an unknown name or one registered with a null
        // handler.
        return if (method != null) JS_METHOD_HANDLERS[method] else null
    }
}
