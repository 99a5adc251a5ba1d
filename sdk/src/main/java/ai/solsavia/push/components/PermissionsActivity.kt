/*
 * Asks Android for one runtime permission from a short-lived activity and hands the outcome to a
 * PermissionCallback found by a request-type string. Callers register a callback with
 * registerAsCallback and then call startPrompt. startPrompt launches the activity with the type,
 * the permission and a callback class name as extras, and onCreate or onNewIntent reads them and
 * issues the request. When the result arrives, the activity finishes at once and, after a delay,
 * calls the callback with the grant or the denial plus a settings hint. The companion fields are
 * shared by every instance, and waiting blocks a new prompt until a result comes back.
 */
package ai.solsavia.push.components

import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick
import ai.solsavia.code.PermissionRequestAware
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.sdk.code.R
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Requests a single runtime permission and forwards the result to the callback
 * registered for its request type.
 *
 * All interaction with this activity should be done through its companion methods.
 */
@IgnoreTrackAppViewScreenAndAppClick
class PermissionsActivity : Activity() {

    /**
     * The key used to look up the callback in callbackMap when the result arrives; it is read from
     * the extras in handleBundleParams.
     */
    private var permissionRequestType: String? = null
    private var androidPermissionString: String? = null

    private fun handleBundleParams(bundle: Bundle?) {
        // Runtime permission requests exist only from API 23, so on older versions the activity
        // closes without calling any callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish()
            overridePendingTransition(R.anim.em_push_fade_in, R.anim.em_push_fade_out)
            return
        }

        // Process params passed into the start activity.
        if (bundle == null){
            // If there are no extras there is nothing to request, so the activity closes and no
            // callback is notified.
            finish()
            overridePendingTransition(R.anim.em_push_fade_in, R.anim.em_push_fade_out)
            return
        }

        registerCallbackHandlers(bundle)
        permissionRequestType = bundle.getString(INTENT_EXTRA_PERMISSION_TYPE)
        androidPermissionString = bundle.getString(INTENT_EXTRA_ANDROID_PERMISSION_STRING)

        requestPermission(androidPermissionString)
    }

    private fun registerCallbackHandlers(bundle: Bundle) {
        val callbackClassName = bundle.getString(INTENT_EXTRA_CALLBACK_CLASS)
        if (callbackClassName != null){
            try {
                // Class.forName loads and initializes the named class, which runs its static
                // initializers; the returned Class is discarded.
                Class.forName(callbackClassName)
            } catch (e: Throwable){
                // A missing class or a failing initializer is only logged, and the permission
                // request still goes ahead.
                logW("Could not find callback class for PermissionActivity: $callbackClassName")
            }
        }
    }

    private fun requestPermission(permission: String?){
        // waiting is shared through the companion, so a second request made before the first
        // result arrives returns here without prompting.
        if (waiting || permission.isNullOrEmpty())
            return

        waiting = true
        val shouldShowRequestPermission = if (permission.isNullOrEmpty()) false else ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        // A false rationale before the request means either this is the first ask or the user has
        // blocked further prompts; shouldShowSettings later tells these cases apart.
        neverAskAgainClicked = !shouldShowRequestPermission

        val permissions = arrayOf<String?>(permission)

        if (this is PermissionRequestAware) {
            this.onPermissionRequest(PERMISSION_REQUEST_CODE)
        }
        // Handles the request's outcome in onRequestPermissionsResult, matched by
        // PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * This is true only when fallbackToSettings is set, the rationale was false before the
     * request, and it is still false after the denial. For example, a permission already blocked
     * gives false then false, so the result is true. A first denial gives false then true, so the
     * result is false.
     */
    private val shouldShowSettings: Boolean
        get() {
            var showSettings = false

            if (fallbackToSettings) {
                if (neverAskAgainClicked) {
                    // This is evaluated inside the delayed callback, after finish(), and reads
                    // this instance's permission string.
                    val shouldShowRequestPermission = if (androidPermissionString.isNullOrEmpty()) false else ActivityCompat.shouldShowRequestPermissionRationale(
                        this, androidPermissionString!!
                    )
                    if (!shouldShowRequestPermission) {
                        showSettings = true
                    }
                }
            }
            return showSettings
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleBundleParams(intent?.extras)
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT can deliver a new prompt to a running instance here, so the
     * extras are read again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleBundleParams(intent?.extras)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // waiting is cleared before the delayed callback runs, so startPrompt can accept a new
        // prompt during that 500 ms gap.
        waiting = false

        if (requestCode == PERMISSION_REQUEST_CODE){
            // The callback is posted on the main looper DELAY_TIME_CALLBACK_CALL milliseconds
            // later, while the activity finishes right away below.
            Handler(Looper.getMainLooper()).postDelayed({
                // An empty grantResults, which Android returns when the request is interrupted,
                // counts as a denial.
                val grantPermission = (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                val permissionCallback: PermissionCallback? = callbackMap[permissionRequestType]
                // If no callback is registered for this type, the outcome is only logged.
                if (permissionCallback == null){
                    logW("$TAG + Missing handler for permissionRequestType: $permissionRequestType")
                    return@postDelayed
                }

                if (grantPermission) {
                    permissionCallback.onPermissionGranted()
                } else {
                    permissionCallback.onPermissionDenied(shouldShowSettings)
                }
            }, DELAY_TIME_CALLBACK_CALL)
        }

        // The activity finishes for any request code, with the same fade used when it opened.
        finish()
        overridePendingTransition(R.anim.em_push_fade_in, R.anim.em_push_fade_out)
    }

    interface PermissionCallback {
        fun onPermissionGranted()
        fun onPermissionDenied(shouldShowSettings: Boolean)
    }

    companion object {

        val TAG: String = PermissionsActivity::class.java.simpleName
        private const val INTENT_EXTRA_PERMISSION_TYPE = "INTENT_EXTRA_PERMISSION_TYPE"
        private const val INTENT_EXTRA_ANDROID_PERMISSION_STRING = "INTENT_EXTRA_ANDROID_PERMISSION_STRING"
        private const val INTENT_EXTRA_CALLBACK_CLASS = "INTENT_EXTRA_CALLBACK_CLASS"
        private const val REQUEST_SETTINGS = 3
        private const val PERMISSION_REQUEST_CODE = 2
        private const val DELAY_TIME_CALLBACK_CALL = 500L
        /**
         * Set on each startPrompt call and read later by shouldShowSettings, so the most recent
         * prompt's setting wins.
         */
        private var fallbackToSettings = false
        private var waiting = false

        private var neverAskAgainClicked = false

        /**
         * One callback per request type; registering the same type again replaces the earlier
         * callback.
         */
        private val callbackMap = ConcurrentHashMap<String, PermissionCallback>()

        fun startPrompt(fallbackToSettings: Boolean, notificationPermissionRequestType: String?, permission: String?, callbackClass: Class<*>){
            // A prompt that arrives while a request is in flight is dropped silently, and no
            // callback fires for it.
            if (waiting)
                return

            this.fallbackToSettings = fallbackToSettings

            try {
                    // Start the permission prompt activity
                    val activity = ContextUtils.getActivity()
                    if (activity == null) {
                        // Launch a separate task to shows the permission dialog from
                        val application = ContextUtils.getApplication()!!
                        val intent = Intent(application, PermissionsActivity::class.java)
                        // Bring an existing instance of the activity to the front instead of creating a new one
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent
                            .putExtra(INTENT_EXTRA_PERMISSION_TYPE, notificationPermissionRequestType)
                            .putExtra(INTENT_EXTRA_ANDROID_PERMISSION_STRING, permission)
                            .putExtra(INTENT_EXTRA_CALLBACK_CLASS, callbackClass.name)
                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK. It is added after setFlags, because setFlags
                        // would replace it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        application.startActivity(intent)
                    } else {
                        val intent = Intent(activity, PermissionsActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent
                            .putExtra(INTENT_EXTRA_PERMISSION_TYPE, notificationPermissionRequestType)
                            .putExtra(INTENT_EXTRA_ANDROID_PERMISSION_STRING, permission)
                            .putExtra(INTENT_EXTRA_CALLBACK_CLASS, callbackClass.name)

                        activity.startActivity(intent)
                        activity.overridePendingTransition(R.anim.em_push_fade_in, R.anim.em_push_fade_out)
                    }
            } catch (t: Throwable){
                // Any launch failure is only printed, and no callback is notified.
                t.printStackTrace()
            }
        }

        fun registerAsCallback(
            permissionType: String,
            callback: PermissionCallback
        ){
            callbackMap[permissionType] = callback
        }

        fun unregisterAsCallback(permissionType: String){
            callbackMap.remove(permissionType)
        }
    }
}
