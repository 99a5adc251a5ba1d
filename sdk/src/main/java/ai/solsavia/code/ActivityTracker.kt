/*
 * Keeps the latest activity and a count of started activities, passes each lifecycle event to
 * activityCallbacks and reports foreground and background changes to statusListeners.
 * onActivityStarted and onActivityStopped move startedCount: reaching 1 marks foreground, and
 * falling to 0 marks background. aliveActivities is filled on create and emptied on destroy, and
 * it tells whether a background change leaves no other activity alive. A failing callback or
 * listener is logged and does not stop the rest.
 */
package ai.solsavia.code

import ai.solsavia.common.OnActivityLifecycleCallback
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.logE
import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The Application.ActivityLifecycleCallbacks the SDK registers: keeps the current activity and
 * the foreground state, hands every lifecycle event to the activity callbacks and foreground /
 * background changes to the status listeners. Lifecycle callbacks arrive on the main thread.
 */
@Suppress("UNCHECKED_CAST")
internal object ActivityTracker : Application.ActivityLifecycleCallbacks {

    val activityCallbacks: MutableList<OnActivityLifecycleCallback> =
        AppStatusListFactory() as MutableList<OnActivityLifecycleCallback>

    val statusListeners: MutableList<OnAppStatusChangedListener> =
        StatusListenerListFactory() as MutableList<OnAppStatusChangedListener>

    // hash of every live activity, in creation order
    private val aliveActivities: MutableSet<String> = AppStatusSetFactory() as MutableSet<String>

    @Volatile
    var activityRef: WeakReference<Activity>? = null

    @Volatile
    var isForeground: Boolean = false

    private var startedCount = 0

    private var wasForeground = false

    /**
     * Two live instances of one Activity class get distinct keys, because the identity hash is
     * part of the key.
     */
    fun hash(activity: Activity): String {
        return activity.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        aliveActivities.add(hash(activity))
        // activityRef is set on create as well as on resume, so it points at an activity even
        // before its first resume.
        activityRef = WeakReference(activity)
        FragmentTracker.register(activity)
        dispatch("onActivityCreated") { it.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        dispatch("onActivityStarted") { it.onActivityStarted(activity) }
        // A restart after a configuration change finds isForeground still set and reports nothing.
        if (startedCount == 1 && !isForeground) {
            isForeground = true
            // isFirst is true only on the first foreground of the process, because nothing resets
            // wasForeground.
            val isFirst = !wasForeground
            wasForeground = true
            dispatchStatus(activity, isFirst, ::AppStatusForegroundCallback)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        dispatch("onActivityResumed") { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        dispatch("onActivityPaused") { it.onActivityPaused(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        // The count is clamped at zero, so a stop without a matching start cannot make it
        // negative.
        if (startedCount > 0) startedCount--
        dispatch("onActivityStopped") { it.onActivityStopped(activity) }
        // A stop during a configuration change leaves isForeground set. Example: A starts (count
        // 1, foreground), B starts (2), A stops (1), then B stops (0, background).
        if (startedCount == 0 && isForeground && !activity.isChangingConfigurations) {
            isForeground = false
            // Destroy comes after stop, so the stopping activity is still in aliveActivities, and
            // a size of 1 means no other activity is alive.
            val isLast = activity.isFinishing && aliveActivities.size <= 1
            dispatchStatus(activity, isLast, ::AppStatusBackgroundCallback)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        aliveActivities.remove(hash(activity))
        // activityRef is cleared only if it still points at this activity, so a destroy of an
        // older activity keeps a newer one's reference.
        if (activityRef?.get() === activity) {
            activityRef = null
        }
        dispatch("onActivityDestroyed") { it.onActivityDestroyed(activity) }
    }

    // One failing callback must not keep the others from the event.
    private fun dispatch(event: String, action: (OnActivityLifecycleCallback) -> Unit) {
        for (callback in activityCallbacks) {
            try {
                action(callback)
            } catch (t: Throwable) {
                logE("ActivityTracker $event callback failed: ", t)
            }
        }
    }

    private fun dispatchStatus(
        activity: Activity,
        flag: Boolean,
        toCall: (OnAppStatusChangedListener) -> (Activity, Boolean) -> Unit
    ) {
        // toCall picks which listener method to call, and every listener gets the same activity
        // and flag.
        for (listener in statusListeners) {
            try {
                toCall(listener)(activity, flag)
            } catch (t: Throwable) {
                logE("ActivityTracker app status listener failed: ", t)
            }
        }
    }
}
