/*
 * Static facade over the shared ActivityTracker. It registers the tracker as the application's
 * activity lifecycle callback and manages the tracker's lists of activity-lifecycle listeners and
 * foreground/background listeners. The current activity, the foreground flag and the activity hash
 * are all read straight from the tracker. They reflect only events received after
 * registerLifecycleCallback has run.
 */
package ai.solsavia.common

import ai.solsavia.code.ActivityTracker

import android.app.Activity
import android.app.Application

import kotlin.jvm.JvmStatic

class LifecycleManager private constructor() {

    companion object {

        /**
         * 注册Activity生命周期回调
         */
        @JvmStatic
        fun registerLifecycleCallback(application: Application) {
            // Unregistering first keeps a repeated call from registering ActivityTracker twice,
            // which would deliver each lifecycle event twice.
            application.unregisterActivityLifecycleCallbacks(ActivityTracker)
            application.registerActivityLifecycleCallbacks(ActivityTracker)
        }

        /**
         * 添加Activity生命周期回调监听器
         */
        @JvmStatic
        fun addOnActivityLifecycleCallback(callback: OnActivityLifecycleCallback?) {
            // Null is ignored and a listener already in the list is not added again, so repeated
            // adds leave a single entry.
            if (callback != null && !ActivityTracker.activityCallbacks.contains(callback)) {
                ActivityTracker.activityCallbacks.add(callback)
            }
        }

        /**
         * 移除Activity生命周期回调监听器
         */
        @JvmStatic
        fun removeOnActivityLifecycleCallback(callback: OnActivityLifecycleCallback?) {
            if (callback != null) {
                // Removing a listener that was never added leaves the list unchanged.
                ActivityTracker.activityCallbacks.remove(callback)
            }
        }

        /**
         * 添加App状态（前台/后台）变化监听器
         */
        @JvmStatic
        fun addOnAppStatusChangedListener(listener: OnAppStatusChangedListener?) {
            if (listener != null && !ActivityTracker.statusListeners.contains(listener)) {
                ActivityTracker.statusListeners.add(listener)
            }
        }

        /**
         * 移除App状态（前台/后台）变化监听器
         */
        @JvmStatic
        fun removeOnAppStatusChangedListener(listener: OnAppStatusChangedListener?) {
            if (listener != null) {
                ActivityTracker.statusListeners.remove(listener)
            }
        }

        /**
         * 获取当前的Activity
         */
        @JvmStatic
        fun getActivity(): Activity? {
            // Returns null when no activity has been tracked yet or when the held reference has
            // been cleared.
            return ActivityTracker.activityRef?.get()
        }

        /**
         * 获取Activity的Hash值
         */
        @JvmStatic
        fun hash(activity: Activity): String {
            return ActivityTracker.hash(activity)
        }

        /**
         * 判断App是否在前台
         */
        @JvmStatic
        fun isAppForeground(): Boolean {
            return ActivityTracker.isForeground
        }
    }
}
