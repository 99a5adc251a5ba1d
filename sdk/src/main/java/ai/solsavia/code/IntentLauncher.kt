/*
 * Builds and starts Android intents for opening links and other apps. openBrowser turns "intent"
 * URIs or plain URLs into a new-task view intent and launches it through startIntent, which uses
 * the current activity when there is one and the application context otherwise. getAppOpenIntent
 * finds a launcher entry point for a package. parseGooglePlayIntent rewrites an encoded intent
 * marker so that the URL parses as an intent URI. Exceptions are logged and swallowed, and methods
 * that return an intent return null instead.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

internal object IntentLauncher {

    fun openBrowser(url: String?) {
        try {

            var intent: Intent? = null

            // Intent URIs are parsed with their extras; component and selector are then cleared so
            // that only URI-based resolution remains, and the flags are replaced rather than added
            // to.
            if (url != null && url.startsWith("intent")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).also {
                    it.addCategory(Intent.CATEGORY_BROWSABLE)
                    it.component = null
                    it.selector = null
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }

            // This runs for plain URLs and also when url is null.
            intent ?: run {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
                    // On Huawei devices the browsable category and the component reset are
                    // skipped.
                    if (!Build.MANUFACTURER.equals("huawei", ignoreCase = true)) {
                        it.addCategory(Intent.CATEGORY_BROWSABLE)
                        it.component = null
                    }
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }

            intent?.let { startIntent(it) }
        } catch (e: Exception) {
            logW("a openBrowser error: ", e)
        }
    }

    fun getAppOpenIntent(context: Context?,packageName: String): Intent? {
        try {
            context?.packageManager?.let {

                val launchIntent: Intent? =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){ it.getLaunchIntentForPackage(packageName)} else null

                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    return launchIntent
                }

                val packageInfo = it.getPackageInfo(packageName, 0)

                val resolveOrLaunchIntent = Intent(Intent.ACTION_MAIN, null).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    `package` = packageInfo.packageName
                }

                val resolveInfoList = context.packageManager.queryIntentActivities(resolveOrLaunchIntent, 0)
                // If no launcher activity matches, next() throws NoSuchElementException, which the
                // catch turns into a logged null.
                val resolveInfo = resolveInfoList.iterator().next()

                return resolveInfo?.let { info ->
                    val finalIntent = Intent(Intent.ACTION_MAIN)
                    val className: String = info.activityInfo.name
                    finalIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The first matching launcher activity is targeted explicitly by package and
                    // class name.
                    finalIntent.component = ComponentName(packageName, className)
                    return finalIntent
                } ?: return null

            }
        } catch (exception: Exception) {
            logW("a getAppOpenIntentByPackageName $packageName, error: ", exception)
        }
        return null
    }

    fun startIntent(intent: Intent) {
        if (ContextUtils.getActivity() != null) {
            ContextUtils.getActivity()!!.startActivity(intent)
        } else {
            // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK on the intent.
            ContextUtils.getApplication()!!.startActivity(intent)
        }
    }

    fun parseGooglePlayIntent(url:String): Intent? {
        try {
            var modifiedUrl = url
            val intentPosition = modifiedUrl.indexOf("%23Intent&")
            if (intentPosition != -1) {
                // Only the encoded "#" is dropped, the "Intent" marker is kept
                modifiedUrl = modifiedUrl.substring(0,intentPosition) +"#"+ modifiedUrl.substring(intentPosition + 3).replace('&', ';')
            }

            return Intent.parseUri(modifiedUrl, Intent.URI_INTENT_SCHEME).also {
                it.component = null
                it.selector = null
            }
        } catch (e: Exception) {
            logW("a parseGPIntent error: ", e)
            return null
        }
    }
}
