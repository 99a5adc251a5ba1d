package ai.solsavia.code

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.Utils
import ai.solsavia.push.EmPush
import ai.solsavia.push.PushMessageListener
import ai.solsavia.push.iam.InAppMessageManager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

/**
 * 推送消息帮助器（单例对象），负责统一管理推送消息的通知分发、动作处理和事件追踪。
 *
 * **核心职责：**
 * - 通知生命周期事件的分发（收到、点击、消除）
 * - 多种跳转方式的处理（App、深度链接、Activity、应用内消息）
 * - 推送收到、点击和消除事件的追踪上报
 * - 自定义动作回调的转发
 *
 * **支持的跳转方式：**
 * 1. 打开 App - 启动应用主界面
 * 2. 深度链接 - 通过 URI 打开指定页面
 * 3. 应用内 Activity - 启动指定的 Activity
 * 4. 应用内消息预览 - 显示应用内消息预览
 * 5. 自定义动作 - 回调给应用层处理
 *
 * **线程模型：**
 * - 监听器回调在主线程执行
 *
 * **监听器管理：**
 * - 使用 [CopyOnWriteArrayList] 存储监听器，保证线程安全
 * - 所有事件都会分发到每个监听器
 *
 * @see PushMessageListener
 * @see EmPush
 */
internal object PushHelper {
    /**
     * 推送消息监听器列表，使用 CopyOnWriteArrayList 保证线程安全
     * 支持多个监听器同时接收推送事件
     */
    val listeners =  CopyOnWriteArrayList<PushMessageListener>()

    /**
     * 通知收到事件：上报收到事件，并在主线程分发给所有监听器。
     *
     * @param emDataMap 通知数据 Map，包含推送的完整数据信息
     *                  字段包括：title（标题）, url（跳转URL）,
     *                  custom（自定义数据）, campaign_id（推送活动ID）等
     */
    fun notifyNotificationReceived(emDataMap: Map<String, Any>) {
        logD("PushHelper onNotificationReceived: ${emDataMap["title"]}")
        trackNotificationAction("#notification_received", emDataMap)
        ExecutorUtils.runOnUiThread{
            listeners.forEach { it.onNotificationReceived(emDataMap) }
        }
    }

    /**
     * 处理通知点击
     *
     * **功能：**
     * - 解析推送数据并触发通知点击事件
     * - 存在 iam_preview_id 时打开 App 并显示应用内消息预览
     * - 否则按推送的 type 执行对应的跳转动作
     * - 取消已显示的通知并触发通知消失事件
     *
     * @param activity Activity 上下文，用于打开 App
     * @param notificationId 推送通知ID，用于取消已显示的通知
     * @param payload 推送数据（JSON 字符串）
     */
    fun handleNotificationResponse(activity: Activity, notificationId: Int, payload: String) {
        // 解析推送数据
        val emDataJson = JSONObject(payload)
        // A payload that is valid JSON but converts to an empty map stops here before any click
        // event, tracking or dismissal is reported.
        @Suppress("UNCHECKED_CAST")
        val emDataMap = Utils.json2Map(emDataJson) as Map<String, Any>?
        if (emDataMap.isNullOrEmpty()) {
            sLogW("NotificationManager onClick failed: DataMap is null")
            return
        }
        // A missing or non-numeric type yields -1, which matches no branch, so the click is
        // tracked and the notification cancelled with no navigation.
        val emType = emDataJson.optInt("type", -1)
        // 触发通知点击事件
        notifyNotificationClicked(emDataMap)
        // 检查是否存在应用内消息预览
        val emInAppPreviewId = emDataJson.optString("iam_preview_id")
        // A preview id takes precedence over type; the app is opened first so the preview has a
        // foreground host to show in.
        if (!emInAppPreviewId.isNullOrEmpty()) {
            // 打开应用
            openAppFromNotification(activity, emDataMap["custom"]?.toString())
            InAppMessageManager.instance.showPreviewInAppMessage(emInAppPreviewId)
        } else {
            logD("PushHelper notification clicked action: $emType, ${emDataMap["title"]}")
            when (emType) {
                EmPush.ActionType.ACTION_CUSTOM.value -> {
                    // 自定义动作
                    handleCustomAction(emDataMap)
                }

                EmPush.ActionType.ACTION_DEEPLINK.value -> {
                    // 深度链接跳转
                    openDeeplink(activity, emDataMap["url"]?.toString(), emDataMap["custom"]?.toString())
                }

                EmPush.ActionType.ACTION_OPEN_APP.value -> {
                    // 打开应用
                    openAppFromNotification(activity, emDataMap["custom"]?.toString())
                }

                EmPush.ActionType.ACTION_NAVIGATE.value -> {
                    // 原生页面跳转，打开 Activity
                    launchDeeplinkActivity(activity, emDataMap["url"]?.toString(), emDataMap["custom"]?.toString())
                }
            }
        }
        // Cancellation and the dismissed event run on every path that got past parsing, with
        // isClicked always true here.
        logD("PushHelper cancelNotification: $notificationId")
        // 取消通知
        NotificationSender.cancelNotification(notificationId)
        // 触发通知消失事件
        notifyNotificationDismissed(emDataMap, true)
    }

    /**
     * 启动指定的 Activity
     *
     * **功能：**
     * - 根据 Activity 类名创建并启动 Activity
     * - 类名为空时启动 App 启动页
     * - 自动添加附加参数到 Intent
     * - 启动失败时改为打开 App
     *
     * **参数说明：**
     * - 使用 FLAG_ACTIVITY_NEW_TASK 标志以从非 Activity 上下文启动 Activity
     *
     * @param ctx 上下文，为空时使用应用上下文
     * @param className Activity 的完整类名，为空时使用应用启动页
     * @param customData 附加数据，JSON 格式的字符串
     */
    fun launchDeeplinkActivity(ctx: Context?, className: String?, customData: String?) {
        try {
            val context = ctx ?: ContextUtils.getApplication()
            logD("PushHelper Deeplink notification click: $className")
            // With a class name, Class.forName throws for an unknown class and the catch falls
            // back to opening the app; with no class name the launcher intent is used.
            val intent = if (className != null) {
                Intent(context, Class.forName(className))
            } else {
                ContextUtils.getLauncherIntent(context)
            }
            // A null launcher intent skips the launch and only logs; no fallback is attempted.
            intent?.apply {
                // 添加新任务标志以从非 Activity 上下文启动
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 添加附加参数
                addCustomData(this, customData)
            }?.let {
                // 启动 Activity
                context?.startActivity(it)
            } ?: run {
                logD("PushHelper Deeplink notification click failed: intent is null")
            }
        } catch (e: Throwable) {
            // The fallback passes the original ctx, which may be null; openAppFromNotification
            // resolves it to the application again.
            logW("PushHelper Deeplink notification click failed: ${e.message}")
            // 启动失败时打开应用
            openAppFromNotification(ctx, customData)
        }
    }

    /**
     * 从通知点击启动 App
     *
     * **功能：**
     * - 获取 App 的启动 Intent
     * - 添加新任务标志以从非 Activity 上下文启动
     * - 添加自定义数据到 Intent
     * - 启动 App
     *
     * @param ctx 上下文
     * @param customData 附加数据，JSON 格式
     */
    fun openAppFromNotification(ctx: Context?, customData: String?) {
        try {
            val context = ctx ?: ContextUtils.getApplication()
            // Returns silently when the app has no launcher intent, so nothing is started or
            // reported.
            val launchIntent = ContextUtils.getLauncherIntent(context) ?: return
            launchIntent.apply {
                // 使用 FLAG_ACTIVITY_NEW_TASK 以从通知点击打开应用
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 添加附加参数
                addCustomData(this, customData)
            }
            context?.startActivity(launchIntent)
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringBuilder("PushHelper Open APP action notification click failed: "))
        }
    }

    /**
     * 处理自定义动作回调
     *
     * **功能：**
     * - 解析推送数据中的 custom 字段
     * - 在主线程回调给所有监听器
     * - 解析失败时回调空数据
     *
     * @param emDataMap 推送数据 Map，包含 custom 字段
     */
    fun handleCustomAction(emDataMap: Map<String, Any>) {
        // 解析自定义数据
        val customData = emDataMap["custom"]
        logD("PushHelper handleCustomAction: $customData")
        // With no custom field, listeners are not called at all; with an unparsable one they are
        // called with null.
        if (customData != null) {
            var customDataMap: Map<String, Any?>? = null
            // 解析自定义 JSON 数据
            try {
                customDataMap = Utils.string2Map(customData.toString())
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("PushHelper handleCustomAction data parse exception: "))
            }
            // 在主线程回调
            ExecutorUtils.runOnUiThread {
                // customDataMap is captured after parsing finishes, so listeners see the final
                // value or null on failure.
                listeners.forEach { it.handleCustomAction(customDataMap) }
            }
        }
    }

    /**
     * 通知被点击事件：上报点击事件，并在主线程分发给所有监听器。
     *
     * **调用时机：**
     * - 在跳转逻辑执行之前调用
     *
     * @param emDataMap 通知数据 Map，包含推送的完整数据
     */
    fun notifyNotificationClicked(emDataMap: Map<String, Any>) {
        logD("PushHelper onNotificationClicked: ${emDataMap["title"]}")
        trackNotificationAction("#notification_clicked", emDataMap)
        ExecutorUtils.runOnUiThread{
            listeners.forEach { it.onNotificationClicked(emDataMap) }
        }
    }

    /**
     * 通过深度链接打开指定页面
     *
     * **功能：**
     * - URL 为空时直接返回
     * - 创建 ACTION_VIEW Intent
     * - 添加 URI 和附加参数
     * - 启动 Activity 处理深度链接
     *
     * @param ctx 上下文
     * @param url 深度链接 URL
     * @param customData 附加数据，JSON 格式
     */
    fun openDeeplink(ctx: Context?, url: String?, customData: String?) {
        try {
            val context = ctx ?: ContextUtils.getApplication()
            // 验证 URL
            if (url.isNullOrEmpty()) {
                logD("PushHelper Deeplink notification clicked return: url is empty")
                return
            }
            // 创建 VIEW Intent
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK is required because the context may be the application rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 添加附加参数
            addCustomData(intent, customData)
            // 启动 Activity
            context?.startActivity(intent)
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringBuilder("PushHelper Deeplink notification click failed: "))
        }
    }

    /**
     * 将自定义数据添加到 Intent
     *
     * **功能：**
     * - 解析 JSON 格式的自定义数据字符串
     * - 转换为 Bundle 并添加到 Intent 的 extras
     * - 处理解析异常
     *
     * @param intent Intent 实例，数据会添加到其 extras 中
     * @param customData JSON 格式的自定义数据字符串
     */
    fun addCustomData(intent: Intent, customData: String?) {
        // Both null and an empty string are treated as no extras.
        if (customData.isNullOrEmpty()) {
            logD("PushHelper addCustomData return, customData is null")
            return
        }
        try {
            // 解析 JSON 数据并添加到 Intent
            val customDataObject = JSONObject(customData)
            // Extras are merged into any the intent already has; keys present in both take the
            // custom value.
            val bundle = Utils.json2Bundle(customDataObject)
            if (bundle != null) {
                // A null bundle leaves the intent unchanged.
                intent.putExtras(bundle)
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringBuilder("PushHelper addCustomData failed not json data: "))
        }
    }

    /**
     * 通知消失事件：上报消失事件，并在主线程分发给所有监听器。
     *
     * @param emDataMap 通知数据 Map，包含推送的完整数据
     * @param isClicked 通知是否因点击而消失
     */
    fun notifyNotificationDismissed(emDataMap: Map<String, Any>?, isClicked: Boolean) {
        logD("PushHelper onNotificationDismissed: ${emDataMap?.get("title")}, clicked: $isClicked")
        // Tracking runs even when emDataMap is null; trackNotificationAction then returns early,
        // but listeners are still notified with null.
        trackNotificationAction("#notification_dismissed", emDataMap)
        ExecutorUtils.runOnUiThread {
            listeners.forEach { it.onNotificationDismissed(emDataMap, isClicked) }
        }
    }

    /**
     * 追踪通知相关的事件并上报到分析平台
     *
     * **功能：**
     * - 解析推送数据中的活动信息，无 campaign_id 时不上报
     * - 构建事件属性（包含活动ID、名称等）
     * - 调用分析 SDK 上报事件
     *
     * **事件类型：**
     * - #notification_received - 通知收到
     * - #notification_clicked - 通知被点击
     * - #notification_dismissed - 通知消失
     *
     * **事件属性：**
     * - #campaign_id - 推送活动 ID
     * - #campaign_sub_id - 推送子活动 ID
     * - #campaign_name - 推送活动名称
     *
     * @param eventName 事件名称，如 "#notification_clicked"
     * @param emDataMap 推送数据 Map，包含 campaign_id 等活动信息
     */
    fun trackNotificationAction(eventName: String, emDataMap: Map<String, Any>?) {
        // 验证推送数据
        if (emDataMap.isNullOrEmpty()) {
            logD("PushHelper trackNotificationAction return: DataMap is empty")
            return
        }
        // Events without campaign_id are never reported, though listeners still receive them from
        // the callers.
        try {
            // 提取活动 ID
            val campaignId = emDataMap["campaign_id"]?.toString() ?: return
            // 构建事件属性
            val eventProperties = JSONObject()
            eventProperties.put("#campaign_id", campaignId)
            // A null value removes the key in JSONObject.put, so a missing sub id or name is
            // omitted rather than sent as null.
            eventProperties.put("#campaign_sub_id", emDataMap["campaign_sub_id"]?.toString())
            eventProperties.put("#campaign_name", emDataMap["campaign_name"])
            // 上报事件
            AnalyseManager.getInstance().trackInternal(eventName, eventProperties)
        } catch (e: Throwable) {
            // Tracking failures are logged and swallowed so they never block listener dispatch or
            // navigation.
            logW("PushHelper trackNotificationAction failed: $eventName")
        }
    }

}
