/*
 * Lets SDK parts follow every activity through the six lifecycle steps of Android's
 * ActivityLifecycleCallbacks, all except the save-instance-state step.
 */
package ai.solsavia.common

import android.app.Activity
import android.os.Bundle

/**
 * Activity生命周期回调, handed on by the SDK's activity tracker
 */
interface OnActivityLifecycleCallback {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)

    fun onActivityStarted(activity: Activity)

    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)

    fun onActivityStopped(activity: Activity)

    fun onActivityDestroyed(activity: Activity)
}
