package ai.solsavia.code

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.webkit.CookieManager
import android.webkit.WebSettings
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads the WebView engine once per process (provider, cookie store, user agent), so later
 * in-app pages start faster. Must run on the UI thread.
 */
internal object WebViewWarmup {
    private val warmed = AtomicBoolean(false)

    fun warmUp() {
        // The flag is set before the work, so a failed warm-up is not retried in this process.
        if (!warmed.compareAndSet(false, true)) return
        try {
            CookieManager.getInstance()
            // Without an application, the user-agent read is skipped silently.
            ContextUtils.getApplication()?.let { WebSettings.getDefaultUserAgent(it) }
        } catch (t: Throwable) {
            // No usable WebView on this device: in-apps will fail at load and be released.
            logW("InApp.WebViewWarmup warmUp failed: " + t.message)
        }
    }
}
