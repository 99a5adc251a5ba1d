/*
 * Exposes the push SDK as static calls that forward to shared singletons. Incoming payloads are
 * first filtered by PushImp and then routed by runtime type, either to PushImp or to
 * NotificationSender. Listeners and the in-app switch go to InAppMessageManager and PushHelper.
 * Requesting notification permission adds the caller's listener to NotificationPermissionManager,
 * then does one of three things: answers at once, opens the settings screen, or launches
 * PermissionsActivity, which reports back to that manager.
 */
package ai.solsavia.push

import ai.solsavia.code.FeatureFlags
import ai.solsavia.code.FirebaseTokenHelper
import ai.solsavia.code.NotificationHelper
import ai.solsavia.code.NotificationPermissionManager
import ai.solsavia.code.NotificationSender
import ai.solsavia.code.PushHelper
import ai.solsavia.code.PushImp
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.push.components.PermissionsActivity
import ai.solsavia.push.iam.InAppMessageListener
import ai.solsavia.push.iam.InAppMessageManager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build

import com.google.firebase.messaging.RemoteMessage
import com.huawei.hms.push.RemoteMessage as HuaweiRemoteMessage

import org.json.JSONObject

/**
 * Public entry point of the SolsaVia push SDK: remote message handling,
 * push token registration, listeners and notification permission.
 */
class EmPush {

    /**
     * Receives the outcome of requestNotificationPermission through NotificationPermissionManager;
     * true means notifications are allowed.
     */
    fun interface NotificationPermissionListener {
        fun response(granted: Boolean)
    }

    enum class ActionType(val value: Int) {
        ACTION_CUSTOM(0), ACTION_DEEPLINK(1), ACTION_OPEN_APP(5), ACTION_NAVIGATE(6)
    }

    enum class PushType(val value: String) {
        FCM("fcm"), HMS("hps")
    }

    companion object {
        /**
         * Any payload that PushImp does not recognise is ignored. Branches are tried in order. A
         * String is handled by PushImp. JSONObject, Map and Firebase messages have only their
         * "SolsaVia" value handed to NotificationSender. Huawei messages pass their whole data to
         * PushImp. A payload of any other type, or a Huawei message while the HMS flag is off,
         * does nothing.
         */
        @JvmStatic
        fun handleRemoteMessage(payload: Any?) {

            val imp = PushImp.instance
            if (imp.isEmPushMessage(payload)) {
                sLogD("${PushImp.TAG} EM handleRemoteMessage payload: $payload")
                try {
                    when {
                        payload is String -> {
                            logD("${PushImp.TAG} handleRemoteMessage remote message is String")
                            imp.handleRemoteMessage(payload)
                        }
                        payload is JSONObject -> {
                            logD("${PushImp.TAG} handleRemoteMessage remote message is JSONObject")
                            // optString gives an empty string when the "SolsaVia" key is
                            // absent, so the sender is still called.
                            val message = payload.optString("SolsaVia")
                            NotificationSender
                                .instance
                                .sendNotification(message)
                        }
                        payload is Map<*, *> -> {
                            logD("${PushImp.TAG} handleRemoteMessage remote message is Map")
                            // A missing key yields null, and toString() on null gives the text
                            // "null", which is what the sender then receives.
                            val message = payload["SolsaVia"]
                            NotificationSender
                                .instance
                                .sendNotification(message.toString())
                        }
                        // The flag is evaluated first, so the RemoteMessage type test only runs
                        // when it is true; otherwise a Firebase message reaches the else branch,
                        // where it matches nothing.
                        FirebaseTokenHelper.hasFirebaseMessaging
                                && payload is RemoteMessage -> {
                            logD("${PushImp.TAG} handleRemoteMessage remote message is firebase messaging")
                            val firebaseData = payload.data
                            NotificationSender
                                .instance
                                .sendNotification(firebaseData["SolsaVia"])
                        }
                        else -> {
                            if (FeatureFlags.hmsMessagingEnabled.value) {
                                if (payload is HuaweiRemoteMessage) {
                                    logD("${PushImp.TAG} handleRemoteMessage remote message is huawei messaging")
                                    imp.handleRemoteMessage(payload.data)
                                }
                            }
                        }
                    }
                } catch (all: Throwable) {
                    // Any error from parsing or sending is logged and swallowed, so callers never
                    // see a failure from this method.
                    sLogW("${PushImp.TAG} handleRemoteMessage return, RemoteMessage data illegal: ${all.message}")
                }
            }
        }

        @JvmStatic
        fun isEmPushMessage(payload: Any?): Boolean {
            return PushImp.instance.isEmPushMessage(payload)
        }

        @JvmStatic
        fun isInAppMessageEnabled(): Boolean {
            return InAppMessageManager.instance.enabled
        }

        @JvmStatic
        fun isNotificationPermissionGranted(): Boolean {
            return NotificationHelper.isNotificationEnabled()
        }

        @JvmStatic
        fun navigateNotificationSettings() {
            NotificationPermissionManager.openNotificationSettings()
        }

        @JvmStatic
        fun registerInAppMessageListener(listener: InAppMessageListener?) {
            InAppMessageManager.instance.registerListener(listener)
        }

        @JvmStatic
        fun registerMessageListener(listener: PushMessageListener?) {
            // A null listener is ignored rather than added.
            listener?.let { PushHelper.listeners.add(it) }
        }

        @JvmStatic
        fun registerPushToken(
            token: String?,
            type: PushType?
        ) {
            PushImp.instance.registerPushToken(token, type)
        }

        /**
         * The caller's listener is added to the manager first, so each early exit below reports
         * through the same listener set. With fallback true the user may be sent to the settings
         * screen instead of seeing a prompt; with fallback false, a prompt that cannot be shown is
         * reported as false.
         */
        @JvmStatic
        fun requestNotificationPermission(
            fallback: Boolean,
            listener: NotificationPermissionListener?
        ) {
            val manager = NotificationPermissionManager.lazyInstance.value
            listener?.let { manager.listeners.add(it) }
            // Already granted: notify listeners directly and avoid launching any request flow.
            if (NotificationHelper.isNotificationEnabled()) {
                manager.notifyListeners(true)
                return
            }

            val activity = ContextUtils.getActivity()
            // Without a foreground activity no prompt or fallback is possible, so the listeners
            // are told the permission is not granted.
            if (activity == null) {
                sLogW("CurrentActivity reference is null. SDK can't prompt the user with Notification Permission!")
                manager.notifyListeners(false)
                return
            }

            val showRationale = PushImp.shouldShowNotificationPermissionRationale(activity)
            when {
                // When fallback is requested and the rationale check returns true, the prompt is
                // skipped and settings are opened directly.
                fallback && showRationale -> {
                    manager.requestPermissionInSettings()
                    return
                }
            }

            // The system prompt can only be shown on Android 13+ with a target SDK of 33 or higher.
            val isPermissionRequestMayShown = Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && run {
                val application: Context = ContextUtils.getApplication()!!
                var targetSdkVersion = 0
                try {
                    targetSdkVersion = application.applicationContext.applicationInfo.targetSdkVersion
                } catch (e: Exception) {
                    // target SDK unknown, treated as 0
                }
                // Example: a target of 33 gives 33 > 32 and allows the prompt, while a target of
                // 32 or the default 0 does not.
                targetSdkVersion > Build.VERSION_CODES.S_V2
            }
            // Below Android 13, or with a lower target, the only options are the settings screen
            // when fallback is set, or reporting false when it is not.
            if (!isPermissionRequestMayShown) {
                when {
                    fallback -> {
                        manager.requestPermissionInSettings()
                        return
                    }
                    else -> {
                        manager.notifyListeners(false)
                        return
                    }
                }
            }

            // Show the Android permission prompt
            PermissionsActivity.registerAsCallback("NOTIFICATION", manager)
            // The manager is registered under "NOTIFICATION" before the activity starts, so the
            // prompt's result can be routed to it by that same key.
            PermissionsActivity.startPrompt(
                fallback,
                "NOTIFICATION",
                Manifest.permission.POST_NOTIFICATIONS,
                NotificationPermissionManager::class.java
            )
        }

        @JvmStatic
        fun setInAppMessageEnabled(enabled: Boolean) {
            InAppMessageManager.instance.enabled = enabled
        }

        @JvmStatic
        fun showNotificationPermissionRationale(activity: Activity?): Boolean {
            // The activity may be null and is passed through unchanged.
            return PushImp.shouldShowNotificationPermissionRationale(activity)
        }

        @JvmStatic
        fun unregisterInAppMessageListener(listener: InAppMessageListener?) {
            InAppMessageManager.instance.unregisterListener(listener)
        }

        @JvmStatic
        fun unregisterMessageListener(listener: PushMessageListener?) {
            PushHelper.listeners.remove(listener)
        }
    }
}
