/*
 * Supplies device and session identifiers, a screen-size class and HarmonyOS details. The
 * install-wide id is persisted in SpStore preferences. The session id lives in DeviceInfoHolder
 * and is created lazily under a lock. getDeviceType() computes the physical diagonal from display
 * metrics of an Application that comes from the ApplicationHolder cache or from private reflection
 * lookups. Those lookups refill the same cache.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ApplicationHolder
import ai.solsavia.code.DeviceInfoHolder
import ai.solsavia.code.SpStore

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

import java.lang.ref.SoftReference
import java.lang.reflect.Method
import java.util.UUID

import kotlin.math.pow
import kotlin.math.sqrt

class DeviceUtils private constructor() {

    companion object {
        @JvmStatic
        fun getUUID(): String {
            // A missing or empty "uid" entry causes a new random UUID to be generated and stored.
            // Later calls then return that same value.
            var result = SpStore.prefs().getString("uid", "") ?: ""
            if (result.isEmpty()) {
                result = UUID.randomUUID().toString()
                SpStore.prefs().edit().putString("uid", result).apply()
            }
            return result

        }

        @JvmStatic
        fun getSessionId(): String {
            // Double-checked creation: the second emptiness test inside the lock stops two threads
            // that both saw an empty id from generating different session ids.
            if (DeviceInfoHolder.sessionId.isEmpty()) {
                synchronized(DeviceInfoHolder.Companion) {
                    if (DeviceInfoHolder.sessionId.isEmpty()) {
                        DeviceInfoHolder.sessionId = UUID.randomUUID().toString()
                    }
                }
            }
            return DeviceInfoHolder.sessionId
        }

        @JvmStatic
        fun createReqId(): String {
            // Each call returns a new random UUID, with no storage involved.
            return UUID.randomUUID().toString()
        }

        @JvmStatic
        fun getDeviceType(): Int {
            val dm = DisplayMetrics()
            val app = ApplicationHolder.applicationRef?.get() ?: getApplication()

            val mWindowManager = app?.getSystemService(Context.WINDOW_SERVICE)
            (mWindowManager as WindowManager).defaultDisplay.getMetrics(dm)
            // Pixels divided by dots-per-inch gives inches per side, and the diagonal comes from
            // Pythagoras. For example, 1080x2340 at 400 dpi gives 2.7 and 5.85 inches, so
            // sqrt(7.29 + 34.22) ≈ 6.44, which maps to 1.
            val x = (dm.widthPixels / dm.xdpi).toDouble().pow(2.0)
            val y = (dm.heightPixels / dm.ydpi).toDouble().pow(2.0)
            val screenInches = sqrt(x + y) // 屏幕尺寸
            // The result is 1 below 6.5 inches, 2 from 6.5 up to 9, and 3 from 9 up. It is 0 only
            // when the size is NaN, for example zero pixels over zero dpi, because NaN fails every
            // comparison.
            return when {
                screenInches < 6.5 -> 1
                screenInches >= 6.5 && screenInches < 9 -> 2
                screenInches >= 9.0 -> 3
                else -> 0
            }
        }

        /**
         * 判断是否是 HarmonyOS
         */
        @JvmStatic
        fun isHarmonyOS(): Boolean {
            return DeviceInfoHolder.isHarmonyOS()
        }

        /**
         * 获取 HarmonyOS 版本
         */
        @JvmStatic
        fun getHarmonyOSVersion(): String {
            return try {
                val clz = Class.forName("android.os.SystemProperties")
                val getMethod = clz.getMethod("get", String::class.java)
                // Reads the system property through the hidden SystemProperties.get(String). A
                // non-String result or any reflection failure gives an empty string.
                getMethod.invoke(clz, "hw_sc.build.platform.version") as? String ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Uses the same two-step reflection lookup as ContextUtils.getApplication(), but without
         * checking the cache first. It stores the result in ApplicationHolder, replacing the
         * cached reference.
         */
        private fun getApplication(): Application? {
            var application: Application?
            application = try {
                val activityThread: Class<*> = Class.forName("android.app.ActivityThread")
                val method: Method = activityThread.getMethod("currentApplication")
                method.invoke(null) as Application
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (application == null) {
                try {
                    val atClass = Class.forName("android.app.AppGlobals")
                    val method = atClass.getMethod("getInitialApplication")
                    application = method.invoke(null) as Application
                } catch (e: Exception) {
                    e.printStackTrace()
                    application = null
                }
            }
            val reference = SoftReference<Application>(application)
            ApplicationHolder.applicationRef = reference
            return reference.get()
        }
    }
}
