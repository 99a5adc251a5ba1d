package ai.solsavia.web

import org.json.JSONObject

/**
 * What the page asks of the screen that shows it. May be called off the UI thread.
 */
abstract class BaseJsCallback {
    /**
     * Every default does nothing, so a screen overrides only the requests it can carry out.
     */
    open fun close() {}

    open fun setCloseVisible(visible: Boolean) {}

    /**
     * @param clickJson the clicked element's action: type, url, actId, kvs
     */
    open fun click(clickJson: JSONObject?) {}
}
