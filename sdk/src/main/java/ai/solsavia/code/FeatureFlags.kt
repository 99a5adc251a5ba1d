package ai.solsavia.code

import ai.solsavia.common.utils.ContextUtils
import android.content.pm.PackageManager

internal object FeatureFlags {
    /**
     * Whether the HMS push SDK is present, looked up once.
     */
    val hmsMessagingEnabled: Lazy<Boolean> = lazy(FeatureFlagsHmsCheck)

    /**
     * The HMS app id from the manifest meta-data "com.huawei.hms.client.appid" (value "appid=..."),
     * null when not configured.
     */
    val hmsAppId: String?
        get() {
            return try {
                val application = ContextUtils.getApplication() ?: return null
                val info = application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
                val value = info.metaData?.get("com.huawei.hms.client.appid")?.toString()?.trim()
                // Example: "appid=123" gives "123"; a value that is blank or only "appid=" gives
                // null.
                value?.removePrefix("appid=")?.takeIf { it.isNotEmpty() }
            } catch (e: Throwable) {
                null
            }
        }
}
