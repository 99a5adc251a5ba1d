/*
 * Fetches the FCM registration token and hands it to a callback, and separately checks whether the
 * Firebase messaging classes are on the class path. fetchToken first initializes Firebase from the
 * application context when one exists, then waits asynchronously for the token task. A failed
 * task, or an error thrown while starting the request, reaches the callback as null.
 */
package ai.solsavia.code

import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

internal object FirebaseTokenHelper {
    fun fetchToken(callback: TokenCallback?) {
        try {
            val application = ContextUtils.getApplication()
            if (application != null) {
                FirebaseApp.initializeApp(application)
            }

            FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
                var firebaseRegId: String? = null

                if (task.isSuccessful) {
                    firebaseRegId = task.getResult()
                }

                sLogW("FirebaseUtil Fetching FCM registration token: $firebaseRegId")
                callback?.onTokenReceived(firebaseRegId)
            }
        } catch (e: Throwable) {
            sLogW("FirebaseUtil Fetching FCM registration token failed: ${e.message}")
            callback?.onTokenReceived(null)
        }
    }

    /**
     * Computed on first access only; later reads reuse the cached answer without repeating the
     * class lookup.
     */
    val hasFirebaseMessaging: Boolean by lazy {
        try {
            Class.forName("com.google.firebase.messaging.RemoteMessage")
            true
        } catch (e: Throwable) {
            ErrorLogger.log(
                e, StringBuilder("Firebase messaging SDK not integration: ")
            )
            false
        }
    }

    fun interface TokenCallback {
        fun onTokenReceived(token: String?)
    }
}
