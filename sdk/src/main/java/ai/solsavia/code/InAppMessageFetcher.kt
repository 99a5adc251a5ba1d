/*
 * Fetches the in-app message for a set of campaign ids and turns the reply into an InAppMessage.
 * fetchMessage wraps the triggering event into the common request fields, gzips the body and posts
 * it to the SDK host. It then passes the response to parseResponse, which accepts only HTTP 200,
 * unzips a gzipped body and reads the message fields from JSON. Any failure along the way,
 * including parse exceptions caught in fetchMessage, ends in null.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.RequestBuilder
import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.Gzip
import ai.solsavia.common.utils.http.BaseRequest
import ai.solsavia.common.utils.http.HttpResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

internal class InAppMessageFetcher{
    class Requester {
        fun fetchMessage(campaignIds: String, event: JSONObject?): InAppMessage? {
            return try {
                // The event is sent as a one-element "events" array next to the common request
                // fields.
                val events = JSONArray().put(event)
                val json = RequestBuilder.buildBaseRequestFields().apply {
                    put("events", events)
                }
                // campaignIds is put into the query string unchanged, so it must already be in the
                // form the endpoint expects.
                val url = SDKConfiguration.host + "/iam/nc?id=$campaignIds"
                val response = BaseRequest.postWithException(url, RequestBuilder.getHeaders(), Gzip.inGzip(json.toString().toByteArray()))
                parseResponse(response)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        @Throws(JSONException::class)
        fun parseResponse(response: HttpResponse?): InAppMessage? {
            if(response == null){
                logW("InApp request server handleResponse error: response is null")
                return null
            }
            return if (response.code == HttpURLConnection.HTTP_OK) {
                logW("InApp request nc server success")
                // A 200 response with no body yields null.
                val responseBytes = response.response?:return null
                // Whether the body is gzipped is decided by inspecting its bytes, not by a
                // response header.
                val json = if (Gzip.isGzip(responseBytes)) Gzip.unGzip(responseBytes)!!.toString(StandardCharsets.UTF_8) else responseBytes.toString(
                    StandardCharsets.UTF_8)

                val jsonObj = JSONObject(json)
                val anim = jsonObj.optJSONObject("anim")
                // Without an "anim" object both values are null; an "anim" lacking "in" or "out"
                // gives 0. Both cases map to NONE.
                val animIn = anim?.optInt("in")
                val animOut = anim?.optInt("out")
                val message = InAppMessage(
                    jsonObj.optLong("id"),
                    jsonObj.optInt("type"),
                    jsonObj.optString("base"),
                    jsonObj.optString("html"),
                    jsonObj.optInt("delay"),
                    InAppMessage.Animation(parseAnimation(animIn), parseAnimation(animOut))
                )
                // Position and margin only apply to type 0
                if (message.type == 0) {
                    message.position = jsonObj.optInt("pos")
                    message.margin = jsonObj.optInt("margin")
                }
                message

            } else {
                logW("InApp request server handleResponse error: ${response.code}")
                null
            }
        }

        fun parseAnimation(value: Int?): AnimationType {
            // Example: 3 becomes SLIDE_LEFT, while unknown codes such as 9, and null, fall back to
            // NONE.
            return when (value) {
                0 -> AnimationType.NONE
                1 -> AnimationType.SLIDE_UP
                2 -> AnimationType.SLIDE_DOWN
                3 -> AnimationType.SLIDE_LEFT
                4 -> AnimationType.SLIDE_RIGHT
                5 -> AnimationType.FADE
                else -> AnimationType.NONE
            }
        }
    }


    companion object {
        val instance = Requester()
    }
}
