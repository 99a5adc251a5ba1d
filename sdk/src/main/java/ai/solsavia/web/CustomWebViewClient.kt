/*
 * Decides how links clicked inside a WebView are handled: nativebrowser and nativewebview links
 * open their url query parameter in the system browser or in WebViewActivity, Play Store host
 * links go to the store app, other non-web schemes become system intents, and plain http or https
 * stay in the WebView. shouldOverrideUrlLoading asks processUrlLoading first and falls back to the
 * default behaviour only when it returns false. Launches use the current activity when one is
 * known, else the application context.
 */
package ai.solsavia.web

import ai.solsavia.code.ErrorLogger
import ai.solsavia.code.IntentLauncher
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.web.activity.WebViewActivity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.Locale

internal class CustomWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // True tells the WebView the link was handled here and must not be loaded.
        return processUrlLoading(request?.url) || super.shouldOverrideUrlLoading(view, request)
    }

    private fun processUrlLoading(uri: Uri?): Boolean {
        if (uri == null) return false
        // No scheme means no interception; lowercasing makes every scheme match case-insensitive.
        val scheme = uri.scheme?.lowercase(Locale.getDefault()) ?: return false
        // Local, inline and script schemes always stay in the WebView.
        when (scheme) {
            "file", "about", "javascript", "data", "blob", "chrome" -> return false
        }

        if (scheme == "nativebrowser" || scheme == "nativewebview") {
            try {
                val url = uri.getQueryParameter("url")
                // A missing or empty url parameter leaves the link to the WebView.
                if (url == null || url.isEmpty()) return false
                if (scheme == "nativebrowser") {
                    IntentLauncher.openBrowser(url)
                } else {
                    val currentActivity = ContextUtils.getActivity()
                    val app = ContextUtils.getApplication()
                    val intent = if (currentActivity != null) Intent(
                        currentActivity,
                        WebViewActivity::class.java
                    ) else Intent(app, WebViewActivity::class.java)
                    // The new-task flag lets the application context start an activity, since it
                    // has no task of its own.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("Url", url)
                    if (currentActivity != null) {
                        currentActivity.startActivity(intent)
                    } else {
                        app!!.startActivity(intent)
                    }
                }
                return true
            } catch (e: Exception) {
                // After a failure, control falls through to the Play Store and scheme checks
                // below.
                Log.w("CustomWebViewClient", "nativebrowser error", e)
            }
        }
        // Play Store host links are pinned to the store package; true is returned even when
        // launching fails, so the page never loads them.
        if (uri.host != null && "play.google.com".equals(uri.host, true)) {
            try {
                val googlePlayIntent = Intent(Intent.ACTION_VIEW)
                googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                googlePlayIntent.setPackage("com.android.vending")
                googlePlayIntent.setData(uri)
                val currentActivity = ContextUtils.getActivity()
                if (currentActivity != null) {
                    currentActivity.startActivity(googlePlayIntent);
                } else {
                    val app = ContextUtils.getApplication();
                    app!!.startActivity(googlePlayIntent);
                }
            } catch (e: Exception) {
                ErrorLogger.log(
                    e,
                    StringBuilder().append("a").append(" openGooglePlay ").append(uri).append(" , error: ")
                )
            }
            return true
        } else if (scheme != "http" && scheme != "https") {
            launchIntent(uri)
            return true
        }
        return false
    }

    // Opens any other scheme through a system intent; "market" links go to the Play Store app.
    private fun launchIntent(uri: Uri) {
        try {
            val uriString = uri.toString()
            val intent: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val parsed: Intent? = if (uriString.startsWith("android-app://")) {
                    Intent.parseUri(uriString, Intent.URI_ANDROID_APP_SCHEME)
                } else {
                    IntentLauncher.parseGooglePlayIntent(uriString)
                }
                if (parsed == null) return
                intent = parsed
                // Component and selector are cleared so the parsed URI cannot name an explicit
                // target and the system resolves one from the rest of the intent.
                intent.setComponent(null)
                intent.setSelector(null)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent = Intent(Intent.ACTION_VIEW)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setComponent(null)
                intent.setData(uri)
            }
            if (uri.scheme!!.lowercase(Locale.getDefault()) == "market") {
                intent.setPackage("com.android.vending")
            }
            IntentLauncher.startIntent(intent)
        } catch (e: Exception) {
            ErrorLogger.log(e, StringBuilder().append("a").append(" openIntentByUri error: "))
        }
    }
}
