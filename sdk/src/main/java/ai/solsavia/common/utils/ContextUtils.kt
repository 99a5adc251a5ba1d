/*
 * Finds the running Application and the current Activity without needing a Context passed in.
 * getApplication() caches the Application in ApplicationHolder as a SoftReference. When that cache
 * is empty, it asks the hidden platform classes through reflection. startActivity() prefers the
 * live Activity from LifecycleManager and falls back to the Application.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ApplicationHolder
import ai.solsavia.common.LifecycleManager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import java.lang.ref.SoftReference
import java.lang.reflect.Method

class ContextUtils private constructor() {

    companion object {
        @JvmStatic
        fun startActivity(intent: Intent) {
            val activity = LifecycleManager.getActivity()
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                // When starting from the Application context, Android requires
                // FLAG_ACTIVITY_NEW_TASK on the intent. If neither an Activity nor an Application
                // is available, nothing starts.
                getApplication()?.startActivity(intent)
            }
        }

        @JvmStatic
        fun getApplication(): Application? {
            var application = ApplicationHolder.applicationRef?.get()
            if (application != null) return application
            // First fallback: ActivityThread.currentApplication(). Any reflection failure is
            // printed and gives null.
            application = try {
                val activityThread: Class<*> = Class.forName("android.app.ActivityThread")
                val method: Method = activityThread.getMethod("currentApplication")
                method.invoke(null) as Application
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // Second fallback, AppGlobals.getInitialApplication(), is tried only when the first
            // one produced nothing.
            if (application == null) {
                try {
                    val atClass = Class.forName("android.app.AppGlobals")
                    val method = atClass.getMethod("getInitialApplication")
                    application = method.invoke(null) as Application
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The cache is replaced even when the result is null, and the reference then holds
            // null. The next call therefore retries the reflection lookups. The local variable
            // keeps the object strongly reachable, so get() here returns what was just found.
            val reference = SoftReference<Application>(application)
            ApplicationHolder.applicationRef = reference
            return reference.get()
        }

        @JvmStatic
        fun getActivity(): Activity? {
            return LifecycleManager.getActivity()
        }

        @JvmStatic
        fun getLauncherIntent(context: Context?): Intent? {
            // Returns null when the context is null or the package has no launcher activity.
            return context?.packageManager?.getLaunchIntentForPackage(context.packageName)
        }

        @JvmStatic
        fun isDestroyed(activity: Activity): Boolean {
            return activity.isDestroyed
        }
    }
}
