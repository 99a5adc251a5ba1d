package ai.solsavia.code

import ai.solsavia.common.log.logE
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationManagerCompat
import java.net.URL

object NotificationHelper {
    fun isNotificationEnabled(
    ): Boolean = try {
        // A missing application context throws here and is reported as notifications disabled.
        val context = ContextUtils.getApplication()!!
        val manager = NotificationManagerCompat.from(context)
        manager.areNotificationsEnabled()
    } catch (exception: Exception) {
        false
    }

    /**
     * The flagged fromHtml overload needs API 24; older devices use the deprecated one.
     */
    fun toSpanned(text: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(text)
    }

    fun getResourceIcon(resName: String): Int {
        try {
            // clean resName, trim spaces
            val resName = resName.trim { it.code <= 32 }

            val application = ContextUtils.getApplication() as Context
            // get resource id from resource name
            val resource = application.resources
            // Looks in the app's own drawables first; the platform android.R drawables are tried
            // only when this returns 0.
            val resId = resource.getIdentifier(resName, "drawable", application.packageName)
            // check resource id is valid or not
            if (resId != 0) {
                return resId
            }

            // get resource id by reflection
            val dRCls = R.drawable::class.java
            // An unknown name throws NoSuchFieldException, which is logged and turns into 0.
            val dRField = dRCls.getField(resName)
            val drawableId = dRField.getInt(null)
            return drawableId
        } catch (throwable: Throwable) {
            logE("NotificationManager getResourceIcon error: ", throwable)
        }
        return 0
    }

    fun getBitmap(resName: String?): Bitmap? {
        return try {
            // Null, empty or whitespace-only names return null without logging anything.
            if (resName.isNullOrBlank()) return null

            // clean resName, trim spaces; only the url check and the url use the trimmed name
            val trimmedName = resName.trim { it.code <= 32 }

            if (trimmedName.startsWith("http://") || trimmedName.startsWith("https://")) {
                try {
                    // get bitmap from url
                    val url = URL(trimmedName)
                    // get connection from url
                    val conn = url.openConnection()
                    // get input stream
                    val inputStream = conn.getInputStream()
                    //读取图片流
                    inputStream.use(BitmapFactory::decodeStream)
                } catch (throwable: Throwable) {
                    // Network or decode failures give null, with no fallback to assets.
                    logE("NotificationManager getBitmapFromURL $trimmedName, error: ", throwable)
                    null
                }
            } else {
                val application = ContextUtils.getApplication() as Context
                val assets = try {
                    // get bitmap by resource name, support asset only
                    application.assets.open(resName)
                        .use(BitmapFactory::decodeStream)
                } catch (throwable: Throwable) {
                    logW("NotificationManager BitmapFactory.decodeStream error: ${throwable.message}")
                    null
                }
                // if run here, it means resource not found
                if (assets == null) {
                    // The suffixes are tried in this order, so "logo" loads "logo.png" before
                    // "logo.webp".
                    val postfixList: List<String> = listOf(".png", ".webp", ".jpg", ".gif", ".bmp")
                    // try to get bitmap by resource name, support different postfix
                    for (it in postfixList) {
                        val asset = try {
                            application.assets.open(resName + it)
                                .use(BitmapFactory::decodeStream)
                        } catch (throwable: Throwable) {
                            logW("NotificationManager BitmapFactory.decodeStream error: ${throwable.message}")
                            null
                        }
                        // if asset is not null, return asset
                        if (asset != null) {
                            return asset
                        }
                    }
                    // try to get bitmap by resource id
                    val drawableId = getResourceIcon(resName)
                    if (drawableId != 0) {
                        return BitmapFactory.decodeResource(application.resources, drawableId)
                    }
                    // if run here, it means resource not found
                }
                // Here assets is either a decoded bitmap or null, because every fallback either
                // returned early or found nothing.
                return assets
            }
        } catch (throwable: Throwable) {
            logE("NotificationManager getBitmapFromAssetsOrResourceName error: ", throwable)
            null
        }
    }
}
