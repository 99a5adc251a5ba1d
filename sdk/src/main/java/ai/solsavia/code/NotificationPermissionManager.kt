/*
 * Collects listeners that are waiting for a notification-permission answer and tells each of them
 * the outcome once. A grant answers true at once. A denial answers false, or, when shouldEnable is
 * set, opens the app's notification settings and waits for the app to return to the foreground
 * before reporting whether notifications are now enabled. After a report the listeners are cleared
 * and the permission callback is unregistered, so each request needs its listeners added again.
 */
package ai.solsavia.code

import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.push.EmPush
import ai.solsavia.push.components.PermissionsActivity
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.util.Collections

internal class NotificationPermissionManager : PermissionsActivity.PermissionCallback, OnAppStatusChangedListener {

    /**
     * Only requestPermissionInSettings sets this, so onForeground reports only after a trip to
     * settings.
     */
    var awaitingPermission: Boolean = false
    val listeners: MutableSet<EmPush.NotificationPermissionListener> =
        Collections.synchronizedSet(HashSet<EmPush.NotificationPermissionListener>())
    override fun onForeground(
        activity: Activity,
        isFirst: Boolean
    ) {
        if (awaitingPermission) {
            awaitingPermission = false
            val isNotificationEnabled = NotificationHelper.isNotificationEnabled()
            notifyListeners(isNotificationEnabled)
            // The lifecycle listener is removed so that later foregrounds do not report again.
            LifecycleManager.removeOnAppStatusChangedListener(this)
        }
    }
    override fun onPermissionGranted() {
        notifyListeners(true)
    }

    fun notifyListeners(isNotificationEnabled: Boolean) {
        // Each current listener hears the result once; after clear(), a later result reaches only
        // newly added listeners.
        listeners.forEach { it.response(isNotificationEnabled) }
        listeners.clear()
        PermissionsActivity.unregisterAsCallback("NOTIFICATION")
    }

    override fun onPermissionDenied(shouldEnable: Boolean) {
        if (shouldEnable) {
            requestPermissionInSettings()
        } else {
            notifyListeners(false)
        }
    }

    fun requestPermissionInSettings() {
        // The flag is set before settings open and the lifecycle listener is registered, so the
        // next foreground reports.
        this.awaitingPermission = true
        openNotificationSettings()
        LifecycleManager.addOnAppStatusChangedListener(this)
    }

    override fun onBackground(activity: Activity, isLast: Boolean) {}

    companion object {
        /**
         * One shared instance, created on first use under a lock.
         */
        val lazyInstance: Lazy<NotificationPermissionManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationPermissionManager() }

        /**
         * Open app notification settings page
         */
        fun openNotificationSettings() {
            runCatching {
                val application = ContextUtils.getApplication()
                val intent = Intent().apply {
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    putExtra("app_package", application!!.packageName)
                    putExtra("app_uid", application.applicationInfo.uid)
                    putExtra(Settings.EXTRA_APP_PACKAGE, application.packageName)
                }
                application!!.startActivity(intent)
            }.getOrElse {
                // A failure to open settings is only logged; awaitingPermission stays set, so the
                // next foreground still reports the current state.
                sLogW("Open notification setting page failed: ${it.message}")
            }

        }
    }
}
