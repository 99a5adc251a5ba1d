/*
 * Wraps package-manager lookups and a stored first-open timestamp behind static calls that accept
 * a Context or resolve one through ContextUtils.getApplication(). The lookups swallow failures and
 * return a fallback value, except the version-name and install-time ones, which declare that they
 * throw NameNotFoundException.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ErrorLogger
import ai.solsavia.code.SpStore

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class AppUtils private constructor() {

    companion object {
        @JvmStatic
        fun isApkInstalled(context: Context, packageName: String?): Boolean {
            return try {
                context.packageManager.getPackageInfo(packageName ?: "", PackageManager.GET_GIDS)
                true
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun getMetaData(context: Context, key: String?): String? {
            return try {
                // If the app has no meta-data bundle, or any other failure occurs, the error is
                // logged and an empty string is returned instead of null.
                val appInfo: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                appInfo.metaData.getString(key)
            } catch (e: Exception) {
                ErrorLogger.log(e, StringBuilder().append("a").append(" Failed to load meta-data, NameNotFound: "))
                ""
            }
        }

        /**
         * 获取应用版本号
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getAppVersionName(): String {
            // Returns an empty string when no Application can be resolved, and also when the
            // package reports a null versionName.
            val context = ContextUtils.getApplication() ?: return ""
            return context.packageManager.getPackageInfo(context.packageName,
                PackageManager.GET_PERMISSIONS).versionName ?: ""
        }

        /**
         * 获取应用第一次开始使用的时间
         */
        @JvmStatic
        fun getFirstOpenTime(): Long {
            // The current time doubles as the default. A missing key therefore reads back as now,
            // is stored, and every later call returns that first stored value.
            val currentTime = System.currentTimeMillis()
            val prefs = SpStore.prefs()
            var result = prefs.getLong("FirstOpenTime", currentTime)
            if (result == currentTime) {
                val editor = prefs.edit()
                editor.putLong("FirstOpenTime", result)
                // apply() writes asynchronously, so the value is in memory at once but may reach
                // disk later.
                editor.apply()
            }
            return result
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getFirstInstallTime(): Long {
            // Returns 0L when no Application can be resolved. Otherwise it is the package's
            // first-install timestamp in epoch milliseconds.
            val context = ContextUtils.getApplication() ?: return 0L
            return context.packageManager.getPackageInfo(context.packageName,
                PackageManager.GET_PERMISSIONS).firstInstallTime
        }
    }
}
