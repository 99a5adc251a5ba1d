/*
 * Turns a push payload JSON string into a system notification. sendNotification needs an
 * application context and a non-empty payload, then hands the work to ExecutorUtils.execute.
 * There, showNotification parses a PushNotification, registers its channel on Android O and later,
 * and stops if notifications or the channel are off. It then records the campaign and push ids,
 * reports the payload map through PushHelper, and builds the notification with
 * createNotificationBuilder and applyNotificationStyle. Finally it posts the notification under
 * the payload's notificationId, which is the same id that cancelNotification takes.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.db.CampaignManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.Utils
import ai.solsavia.push.components.PushActionActivity
import ai.solsavia.push.components.PushActionReceiver
import ai.solsavia.sdk.code.R
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import org.json.JSONObject

class NotificationSender {

    companion object {
        val instance : NotificationSender by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::NotificationSender)

        /**
         * 取消已展示的通知
         */
        fun cancelNotification(notificationId: Int) {
            // A missing application returns quietly, and any failure while cancelling is logged
            // rather than thrown to the caller.
            try {
                val applicationContext = ContextUtils.getApplication() ?: return
                val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notificationId)
            } catch (t: Throwable) {
                logW("NotificationManager cancelNotification failed: $notificationId, ${t.message}")
            }
        }
    }

    /**
     * 发送通知
     * @param emDataString - push data
     */
    fun sendNotification(emDataString: String?) {
        val applicationContext = ContextUtils.getApplication() ?: run {
            sLogW("NotificationManager sendNotification failed: Context is null")
            return@sendNotification
        }
        // Null and empty payloads stop here on the caller's thread, so nothing is queued for them.
        if(emDataString.isNullOrEmpty()) {
            sLogW("NotificationManager sendNotification return: Push payload is empty")
            return@sendNotification
        }
        ExecutorUtils.execute {
            showNotification(applicationContext, emDataString)
        }
    }

    private fun showNotification(applicationContext: Application, emDataString: String?) {
        try {
            if(emDataString.isNullOrEmpty()) {
                sLogW("NotificationManager sendNotification failed: EM data is null.")
                return@showNotification
            }
            // 通知开关
            val notificationEnabled = NotificationHelper.isNotificationEnabled()
            if (!notificationEnabled) {
                sLogW("NotificationManager sendNotification failed: Notification permission not granted.")
                return@showNotification
            }
            // 解析content
            val jsonObject = JSONObject(emDataString)
            // A payload that is not valid JSON throws from the JSONObject constructor above and
            // reaches the outer catch. A PushNotification constructor failure is only logged and
            // leaves notification null, which ends the call below.
            var notification: PushNotification? = null
            try {
                notification = PushNotification(jsonObject)
            } catch (ex: Exception) {
                ex.printStackTrace()
                logW("PushNotification create error: parse json failed: $jsonObject")
            }
            if(notification == null) {
                sLogW("NotificationManager sendNotification failed: PushNotification is null.")
                return@showNotification
            }
            // 通知渠道
            val notificationChannelId = notification.channelId ?: "SolsaVia"
            val notificationChannelName = notification.channelName ?: "General"
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 创建通知渠道
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 创建通知渠道属性
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // This runs for every notification. For an id that already exists, Android keeps
                // the user's importance and sound choices rather than resetting them.
                val mChannel = NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT )
                mChannel.enableVibration(true)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                mChannel.setSound(soundUri, audioAttributes)
                // 渠道注册
                notificationManager.createNotificationChannel(mChannel)
            }
            // 通知渠道开关
            val channelImp = if(NotificationHelper.isNotificationEnabled()) {
                // On O and later the result is true when the channel is missing or its importance
                // is anything but NONE, so a channel the user switched off gives false and the
                // call returns. Below O it is true whenever notifications are enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = notificationManager.getNotificationChannel(notificationChannelId)
                    // 用户关闭了渠道开关
                    channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
                } else {
                    true
                }
            } else false
            // 通知权限
            if(!channelImp) {
                sLogW("NotificationManager sendNotification failed: Notification Channel permission not granted.")
                return@showNotification
            }
            // 上报到Analyse
            CampaignManager.getInstance().insert(
                notification.campaignId,
                notification.pushId
            )
            // 回调
            val bundle = Utils.json2Map(jsonObject)
            // The campaign record is written before this check, so a payload whose map is empty is
            // still recorded but is neither reported nor shown.
            if(bundle == null || bundle.isEmpty()) {
                sLogW("NotificationManager sendNotification failed: Bundle is null.")
                return@showNotification
            }
            // The cast is unchecked: json2Map's result is handed on as Map<String, Any> without
            // checking its keys or values.
            @Suppress("UNCHECKED_CAST")
            PushHelper.notifyNotificationReceived(bundle as Map<String, Any>)
            // 发通知
            val builder = createNotificationBuilder(applicationContext, emDataString, notificationChannelId, notification)
            applyNotificationStyle(notification, builder)
            // Logo
            val largeIcon = NotificationHelper.getBitmap(notification.iconUrl)
            if(largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
            // Small Icon
            try {
                // The configured small icon is used only when it is non-null and non-zero. Any
                // failure while reading the config falls back to the bundled icon, so the builder
                // always has a small icon, which Android requires before it will post a
                // notification.
                val smallIconRes = NotificationConfig.config.value.smallIcon
                if(smallIconRes != null && smallIconRes != 0) {
                    builder.setSmallIcon(smallIconRes)
                }
                else builder.setSmallIcon(R.mipmap.em_notification_small_icon)
            }
            catch (t: Throwable) {
                builder.setSmallIcon(R.mipmap.em_notification_small_icon)
            }
            // 颜色
            val color = NotificationConfig.config.value.color
            // The configured color acts only as a switch: when it is non-zero, the value applied
            // is the em_notification_accent_color resource. It is read with Context.getColor above
            // API 22 and with resources.getColor otherwise.
            if(color != null && color != 0) {
                builder.setColor(if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) applicationContext.getColor(R.color.em_notification_accent_color)
                else applicationContext.resources.getColor(R.color.em_notification_accent_color))
            }
            // 展示
            notificationManager.notify(notification.notificationId, builder.build())
            logD("NotificationManager notify Notification: ${notification.notificationId}")
        } catch (t: Throwable) {
            // Every throwable from the steps above ends here, including JSON parsing and notify,
            // so nothing propagates to the executor.
            ErrorLogger.log(t, StringBuilder("NotificationManager create notification failed: "))
        }
    }

    /**
     * 创建通知栏Builder
     */
    private fun createNotificationBuilder(
        applicationContext: Context,
        emDataString: String?,
        notificationChannelId: String?,
        notification: PushNotification
    ): NotificationCompat.Builder {
        // This id is put on the tap intent as notification_id and matches the id that
        // showNotification passes to notify.
        val notificationId = notification.notificationId
        val flags = PendingIntent.FLAG_UPDATE_CURRENT
        // 点击跳转
        val contentIntent =
            Intent(applicationContext, PushActionActivity::class.java)
        // The activity is started from a PendingIntent built on the application context, which is
        // outside any activity task, so NEW_TASK is set.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        contentIntent.putExtra("payload_data", emDataString)
        contentIntent.putExtra("notification_id", notificationId)
        // 上报dismiss
        val deleteIntent =
            Intent(applicationContext, PushActionReceiver::class.java)
        deleteIntent.putExtra("payload_data", emDataString)
        deleteIntent.action = "em_dismiss_action"
        // From Android S every PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there. The tap intent below uses FLAG_IMMUTABLE from M, the level where that flag
        // exists.
        var pendingFlags: Int = PendingIntent.FLAG_CANCEL_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        }
        // The request code is the millisecond clock cut to an Int, so it can be negative. Since
        // PendingIntent matching ignores extras, a distinct code per call keeps each
        // notification's payload_data from replacing an earlier one's.
        val deletePendingIntent: PendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            System.currentTimeMillis().toInt(),
            deleteIntent,
            pendingFlags
        )
        val contentPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                applicationContext, System.currentTimeMillis().toInt(), contentIntent, PendingIntent.FLAG_IMMUTABLE or flags
            )
        } else {
            PendingIntent.getActivity(
                applicationContext, System.currentTimeMillis().toInt(), contentIntent, flags
            )
        }
        // 提示音
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel id is non-null here because showNotification always substitutes a default
        // before calling.
        val builder = NotificationCompat.Builder(applicationContext, notificationChannelId!!)
        // Title, content and subtitle are each parsed as HTML, using FROM_HTML_MODE_LEGACY on N
        // and later and the single-argument form below that, so markup in the payload shows as
        // styled text.
        if (notification.title != null) {
            val title =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                    notification.title, Html.FROM_HTML_MODE_LEGACY
                )
                else Html.fromHtml(notification.title)
            if (title != null) {
                builder.setContentTitle(title)
            }
        }
        if (notification.content != null) {
            val content =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                    notification.content, Html.FROM_HTML_MODE_LEGACY
                )
                else Html.fromHtml(notification.content)
            if (content != null) {
                builder.setContentText(content)
                // The ticker reuses the parsed content text.
                builder.setTicker(content)
            }
        }
        //点击消失
        builder.setAutoCancel(true)
        builder.setContentIntent(contentPendingIntent)
        builder.setDeleteIntent(deletePendingIntent)
        // PRIORITY_HIGH and the default sound only affect devices below O. From O the channel's
        // IMPORTANCE_DEFAULT and channel sound set earlier take over.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setSound(defaultSoundUri)
        if (notification.subTitle != null) {
            val subText: Spanned? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                    notification.subTitle, Html.FROM_HTML_MODE_LEGACY
                )
                else Html.fromHtml(notification.subTitle)
            if (subText != null) {
                builder.setSubText(subText)
            }
        }
        return builder
    }

    /**
     * 样式
     */
    private fun applyNotificationStyle(
        notification: PushNotification,
        builder: NotificationCompat.Builder
    ) {
        // 大图
        val resource = NotificationHelper.getBitmap(notification.bigPictureUrl)
        // When the big picture loads, the expanded view shows it, using title and content as the
        // expanded title and summary.
        if (resource != null) {
            val style = NotificationCompat.BigPictureStyle().bigPicture(resource)
                .setBigContentTitle(if(notification.title != null) NotificationHelper.toSpanned(notification.title) else null)
                .setSummaryText(if(notification.content != null) NotificationHelper.toSpanned(notification.content) else null)
            builder.setStyle(style)
        }
        // 样式
        else {
            // Otherwise BigTextStyle expands the full content, with the subtitle as its summary.
            // Null fields are passed as null.
            val style = NotificationCompat.BigTextStyle().setBigContentTitle(if(notification.title != null) NotificationHelper.toSpanned(notification.title) else null)
                .bigText(if(notification.content != null) NotificationHelper.toSpanned(notification.content) else null)
                .setSummaryText(if(notification.subTitle != null) NotificationHelper.toSpanned(notification.subTitle) else null)
            builder.setStyle(style)
        }
    }
}
