/*
 * Builds an in-app action from a JSON object, reading its type, url and actId fields and parsing
 * the kvs string as a JSON object into the custom-data map. A null object gives type and id -1 and
 * an empty url.
 */
package ai.solsavia.push.iam.model

import ai.solsavia.code.ErrorLogger
import ai.solsavia.common.utils.Utils

import org.json.JSONObject

data class InAppAction(
    val actionType: Int,
    val url: String,
    val actionId: Int,
    var customData: Map<String, Any>? = null
) {
    companion object {
        @JvmStatic
        fun create(obj: JSONObject?): InAppAction {
            val actionType = obj?.optInt("type") ?: -1
            val url = obj?.optString("url").orEmpty()
            val actionId = obj?.optInt("actId") ?: -1
            var customData: Map<String, Any>? = null
            obj?.optString("kvs")?.let {
                try {
                    // A parse failure is logged and leaves customData null.
                    customData = Utils.json2Map(JSONObject(it)) as Map<String, Any>?
                } catch (t: Throwable) {
                    ErrorLogger.log(t, StringBuilder("InApp.InAppAction customData data parse exception: "))
                }
            }
            return InAppAction(actionType, url, actionId, customData)
        }
    }
}
