package ai.solsavia.analyse.core

import ai.solsavia.code.LogConfig
import ai.solsavia.common.utils.AppUtils
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.SPUtils

/**
 * SDK settings: the app key, the user id (kept in preferences across starts), the debug switch
 * and the server address, read from the app's manifest meta-data "ai.solsavia.sdk.HOST".
 */
object SDKConfiguration {

    /**
     * Written by one thread and read by others without a lock, so readers see the latest value.
     */
    @Volatile
    private var mHost: String = ""

    @JvmStatic
    @Volatile
    var sdkKey: String = ""

    @JvmStatic
    var userId: String
        get() = SPUtils.getString("key_user_id", "")
        set(value) = SPUtils.putString("key_user_id", value)

    @JvmStatic
    @Volatile
    var debug: Boolean = false
        set(value) {
            field = value
            // Keeps log output in step with this switch.
            LogConfig.debugEnabled = value
        }

    /**
     * The server address without a trailing '/', e.g. "https://host:port"; empty when the
     * meta-data is missing. It is read once and then kept.
     */
    @JvmStatic
    val host: String
        get() {
            var h = mHost
            // An empty result is not cached, so a missing meta-data entry or a null application is
            // looked up again on every read.
            if (h.isEmpty()) {
                val app = ContextUtils.getApplication() ?: return ""
                h = AppUtils.getMetaData(app, "ai.solsavia.sdk.HOST")?.trim()?.trimEnd('/') ?: ""
                mHost = h
            }
            return h
        }

    @JvmStatic
    val initUrl: String
        get() = host.let { if (it.isEmpty()) "" else "$it/init" }

    @JvmStatic
    val eventUrl: String
        get() = host.let { if (it.isEmpty()) "" else "$it/track" }
}
