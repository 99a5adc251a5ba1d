/*
 * Entry points for vendor push messages. registerPushToken stores a token and its push type as
 * user properties through AnalyseManager's #user_set operation. isEmPushMessage and
 * isEmPushPayload accept a message only when a non-empty SolsaVia field is present, looking in a
 * String, JSONObject, Map, FCM RemoteMessage or HMS RemoteMessage. handleRemoteMessage pulls that
 * field out and passes it to NotificationSender.instance. The FCM and HMS type checks run only
 * after their availability flags are on.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogW
import ai.solsavia.push.EmPush
import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.core.app.ActivityCompat
import com.google.firebase.messaging.RemoteMessage
import com.huawei.hms.push.RemoteMessage as HmsRemoteMessage
import org.json.JSONObject

class PushImp {

    companion object {
        @JvmStatic
        val instance = PushImp()

        internal val TAG = "\u02BC\u02BD\u02C8\u02C9"

        /**
         * 在 Activity 中调用，可动态判断是 用户主动拒绝了弹框 还是 点拒绝后下次进来不再弹框
         * Android 13以下，若用户拒绝，isShow一直是true,granted是false
         * Android 13，若用户首次拒绝，isShow是true,granted是false；如果不再提示，isShow是false,granted是false
         * @return  - true，用户首次拒绝
         *          - false，用户点不再询问
         */
        @JvmStatic
        fun shouldShowNotificationPermissionRationale(act: Activity?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // With no activity on Android 13 and later, the answer defaults to true. Below 13
                // there is no runtime notification prompt, so the result only mirrors whether
                // notifications are disabled.
                return if (act != null) ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.POST_NOTIFICATIONS) else true
            }
            return !NotificationHelper.isNotificationEnabled()
        }
    }

    /**
     * 上报Push Token到用户属性
     */
    fun registerPushToken(pushToken: String?, pushType: EmPush.PushType?) {
        // 参数检查
        if (pushToken.isNullOrEmpty()) {
            sLogW("$TAG registerPushToken return, token is empty")
            return
        }
        if (pushType == null) {
            sLogW("$TAG registerPushToken return, PushType is null")
            return
        }
        // Both values go in a single #user_set call, for example {"#push_token": token,
        // "#push_type": pushType.value}.
        val pushTypeName = pushType.value
        // 上报到Analyse
        val properties = JSONObject()
        properties.put("#push_token", pushToken)
        properties.put("#push_type", pushTypeName)
        AnalyseManager.getInstance().userOperation("#user_set", properties)
    }

    fun isEmPushPayload(payload: String?): Boolean {
        // False is returned for null or empty text, for valid JSON with no keys, and, through the
        // catch, for text that is not JSON.
        return if (payload.isNullOrEmpty()) {
            sLogW("$TAG isEmPushMessage return, RemoteMessage data is empty: $payload")
            false
        } else {
            try {
                val jsonObject: JSONObject = JSONObject(payload)
                if (jsonObject.length() == 0) {
                    return false
                }
                // Only a non-empty "SolsaVia" field marks the payload as ours; a missing key
                // yields an empty string from optString, so it reads as false.
                val jsonObj = jsonObject.optString("SolsaVia")
                !jsonObj.isNullOrEmpty()
            } catch (t: Throwable) {
                sLogW("$TAG isEmPushMessage return, RemoteMessage data not json data: $payload"
                )
                return false
            }
        }
    }

    /**
     * 判断是否为 SolsaVia Push
     * @param message 厂商Push的消息对象
     * @return true: 是EngageMinds Push，false: 不是
     */
    fun isEmPushMessage(message: Any?): Boolean {
        if (message == null) {
            sLogW("$TAG isEmPushMessage return, FCM RemoteMessage is empty")
            return false
        }
        try {
            // A String goes through a full JSON parse, while a JSONObject or Map is checked
            // directly without parsing.
            if(message is String) {
                logD("$TAG isEmPushMessage remote message is String")
                return isEmPushPayload(message)
            }
            else if(message is JSONObject) {
                logD("$TAG isEmPushMessage remote message is JSONObject")
                val jsonObj = message.optString("SolsaVia")
                return !jsonObj.isNullOrEmpty()
            }
            else if(message is Map<*, *>) {
                logD("$TAG isEmPushMessage remote message is Map")
                // Any non-null value whose text is non-empty passes, so a numeric 0 counts, since
                // its text is "0".
                val obj = message["SolsaVia"]
                return obj != null && obj.toString().isNotEmpty()
            }
            else {
                // FCM
                if(FirebaseTokenHelper.hasFirebaseMessaging && message is RemoteMessage) {
                    logD("$TAG isEmPushMessage remote message is firebase messaging")
                    val data = message.data
                    // FCM data is a string map, so a null or empty "SolsaVia" value both reject
                    // the message.
                    return data.isNotEmpty() && !data["SolsaVia"].isNullOrEmpty()
                }
                // 华为
                else if(FeatureFlags.hmsMessagingEnabled.value && message is HmsRemoteMessage) {
                    // The HMS data is a JSON string, so it gets the same parse-and-check as a
                    // plain String.
                    logD("$TAG isEmPushMessage remote message is huawei messaging")
                    return isEmPushPayload(message.data)
                }
            }
        } catch (t: Throwable) {
            // Exceptions from any branch are logged and fall through to false, as does a message
            // of any other type or one whose flag is off.
            sLogW("$TAG isEmPushMessage return false: ${t.message}")
        }
        return false
    }

    fun handleRemoteMessage(payload: String?) {
        sLogD("$TAG handleRemoteMessage payload: $payload")
        // A null payload, or a payload without SolsaVia, gives null or an empty string, which
        // sendNotification logs and drops. Text that is not JSON makes the JSONObject constructor
        // throw to the caller.
        val jsonObject = if(payload != null) JSONObject(payload) else null
        val emDataString = jsonObject?.optString("SolsaVia")
        NotificationSender.instance.sendNotification(emDataString)
    }
}
