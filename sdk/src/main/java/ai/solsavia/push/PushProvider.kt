/*
 * Fetches a push token, trying Firebase first and Huawei only when Firebase yields nothing, and
 * registers any non-empty result with PushImp. A request runs when init is called and again each
 * time LifecycleManager reports the app entering the foreground. An atomic flag is set at the
 * start of a request and cleared when its callback fires; while it is set, new requests are turned
 * away.
 */
package ai.solsavia.push

import ai.solsavia.code.ErrorLogger
import ai.solsavia.code.FeatureFlags
import ai.solsavia.code.FirebaseTokenHelper
import ai.solsavia.code.PushImp
import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.push.EmPush.PushType

import android.app.Activity
import android.content.Context

import com.huawei.hms.aaid.HmsInstanceId

import java.util.concurrent.atomic.AtomicBoolean

class PushProvider private constructor() : OnAppStatusChangedListener {

    fun interface TokenCallback {
        fun onTokenReceived(
            type: PushType,
            token: String?
        )
    }

    /**
     * True from requestToken until a token callback arrives; every HMS path ends in a callback, so
     * that path always clears it.
     */
    private val isRequestToken = AtomicBoolean(false)

    private fun getToken(callback: TokenCallback) {
        logD("PushProvider request FCM token...")
        FirebaseTokenHelper.fetchToken { token ->
            logD("PushProvider request FCM token end... $token")
            if (!token.isNullOrEmpty())  {
                callback.onTokenReceived(PushType.FCM, token)
            } else {
                // No FCM token: fall back to HMS on a background thread
                ExecutorUtils.execute {
                    fetchHmsToken(callback)
                }
            }
        }
    }

    /**
     * Runs on the executor thread started in getToken. A missing hmsAppId or any thrown error
     * leaves the token null, but the listener is still called with HMS and that null.
     */
    private fun fetchHmsToken(listener: TokenCallback) {
        logD("PushProvider request HMS token..")
        var hmsToken: String? = null
        try {
            val context = ContextUtils.getApplication() as Context
            val appId = FeatureFlags.hmsAppId
            appId?.run {
                val appInstance = HmsInstanceId.getInstance(context)
                hmsToken = appInstance.getToken(appId, "HCM")
                sLogW("h Fetching HMS registration token: $hmsToken")
            }
        }catch (all: Throwable) {
            ErrorLogger.log(all, StringBuilder().append("h").append(" Fetching HMS registration token error: "))
        }
        logD("PushProvider request HMS token end... $hmsToken")
        listener.onTokenReceived(PushType.HMS, hmsToken)
    }


    private fun requestToken() {
        // Prevent duplicate requests in flight.
        if (isRequestToken.get()) {
            logD("PushProvider request token ongoing return..")
            return
        }
        isRequestToken.set(true)
        getToken { type, token ->
            isRequestToken.set(false)
            // Empty or null tokens are not registered; the next foreground event tries again.
            if (!token.isNullOrEmpty()) {
                PushImp.instance.registerPushToken(token, type)
            }
        }
    }

    /**
     * Must be called for foreground retries to happen, since it is what subscribes this object to
     * app status changes.
     */
    fun init() {
        requestToken()
        LifecycleManager.addOnAppStatusChangedListener(this)
    }

    override fun onForeground(activity: Activity, isFirst: Boolean) {
        requestToken()
    }

    override fun onBackground(activity: Activity, isLast: Boolean) {
    }

    companion object {
        @JvmStatic
        val instance: PushProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PushProvider() }
    }
}
