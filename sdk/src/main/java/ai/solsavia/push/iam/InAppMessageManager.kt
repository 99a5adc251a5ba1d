/*
 * Decides when in-app messages may appear and reports their lifecycle to listeners and analytics.
 * showInAppIfPossible runs on an event: it loads the in-app config into the repository, finds
 * campaigns triggered by the event, fetches one message for their ids and hands it to
 * InAppMessageWebController. The handle methods receive shown, click and dismiss reports by
 * campaign id, resolve them through findCampaign, and notify listeners on the UI thread. The
 * isShowing flag (set by handleShown, cleared by handleDismissed) and the per-campaign next-show
 * times written by saveNextShowTime together decide canShowInApp.
 */
package ai.solsavia.push.iam

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.analyse.core.InitManager
import ai.solsavia.analyse.core.db.CampaignManager
import ai.solsavia.analyse.core.iam.InAppHandler
import ai.solsavia.analyse.util.SingleThreadUtils
import ai.solsavia.code.Campaign
import ai.solsavia.code.ErrorLogger
import ai.solsavia.code.InAppCapUtils
import ai.solsavia.code.InAppCampaignData
import ai.solsavia.code.InAppMessage
import ai.solsavia.code.InAppMessageFetcher
import ai.solsavia.code.InAppMessageWebController
import ai.solsavia.code.InAppRepository
import ai.solsavia.code.PushHelper
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.SPUtils
import ai.solsavia.common.utils.isNullOrEmpty
import ai.solsavia.push.EmPush
import ai.solsavia.push.iam.model.InAppAction
import ai.solsavia.push.iam.model.InAppCampaign
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Main manager for in-app message lifecycle (Lazy Singleton).
 */
class InAppMessageManager : InAppHandler {

    companion object {
        // Lazy initialization ensures thread safety with LazyThreadSafetyMode.SYNCHRONIZED
        val instance: InAppMessageManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            InAppMessageManager()
        }

        /**
         * listeners is a CopyOnWriteArrayList, so each loop iterates a snapshot, and registering
         * or unregistering during a callback does not disturb it.
         */
        private fun notifyListenersShown(manager: InAppMessageManager, message: InAppCampaign) {
            for (listener in manager.listeners) {
                listener.onInAppMessageShown(message)
            }
        }

        private fun notifyListenersClicked(manager: InAppMessageManager, message: InAppCampaign, action: InAppAction) {
            for (listener in manager.listeners) {
                listener.onInAppMessageClicked(message, action)
            }
        }

        private fun notifyListenersDismissed(manager: InAppMessageManager, message: InAppCampaign) {
            for (listener in manager.listeners) {
                listener.onInAppMessageDismissed(message)
            }
        }

        private fun notifyListenersCustomAction(manager: InAppMessageManager, action: InAppAction) {
            for (listener in manager.listeners) {
                listener.handleInAppMessageCustomAction(action.customData)
            }
        }

        private fun saveNextShowTime(campaignId: Long, campaign: Campaign) {
            val currentTimeSeconds = System.currentTimeMillis() / 1000
            // delayHours is converted to seconds to match the epoch-second clock. For example, at
            // now = 1000 with delayHours = 2, 1000 + 7200 = 8200 is stored, and canShowInApp
            // rejects the campaign until then.
            val delaySeconds = campaign.delayHours * 60 * 60L
            val nextShowTime = currentTimeSeconds + delaySeconds
            CampaignManager.getInstance().insert(campaignId, nextShowTime)
        }
    }

    val repository: InAppRepository = InAppRepository()
    val listeners = CopyOnWriteArrayList<InAppMessageListener>()
    val isShowing = AtomicBoolean(false)
    /**
     * Only showInAppIfPossible checks this flag; the handle methods and previews ignore it.
     */
    var enabled: Boolean = true

    override fun showInAppIfPossible(eventName: String?, params: JSONObject?, extendData: JSONObject?) {
        if (!enabled) {
            logD("InApp.InAppMessageManager show in app return, in app message is not enabled, eid: $eventName")
            return
        }

        try {
            // return@with leaves only this block, but nothing follows it in the try, so it acts as
            // an early return.
            with(repository) {
                if (eventName.isNullOrEmpty()) {
                    return@with
                }

                val initConfig = InitManager.getInstance().initConfig
                if (initConfig == null || initConfig.iamConfig.isNullOrEmpty()) return@with
                val iamConfig = initConfig.iamConfig

                // The config is reloaded on every event before matching, together with the
                // remote-cache setting.
                loadConfig(iamConfig, initConfig.isRemoteCache)

                val triggerCampaigns: List<Campaign> = getTriggerCampaigns(eventName, params)

                if (triggerCampaigns.isEmpty()) {
                    logD("InApp.InAppRepository triggerInApp return, event name $eventName  triggerCampaigns is null or empty")
                    return@with
                }

                val campaignIdList = triggerCampaigns.map { it.id }
                // All triggered ids go into one fetch, for example ids 12 and 40 become "12,40".
                val campaignIds = campaignIdList.joinToString(",")

                val inAppMessage: InAppMessage? = InAppMessageFetcher.instance.fetchMessage(campaignIds, extendData)
                if (inAppMessage != null) {
                    InAppMessageWebController.show(false, inAppMessage)
                }
            }

        } catch (t: Throwable) {
            // Any exception is logged here and never reaches the caller.
            ErrorLogger.log(t, StringBuilder().append("InApp.InAppRepository").append(" showInAppIfPossible error: "))
        }
    }

    fun registerListener(listener: InAppMessageListener?) {
        // Null and duplicate listeners are ignored, so a listener registered twice is notified
        // once.
        if (listener != null) listeners.addIfAbsent(listener)
    }

    fun unregisterListener(listener: InAppMessageListener?) {
        if (listener != null) listeners.remove(listener)
    }

    /**
     * Fetches the preview in-app of a push's "iam_preview_id" and shows it.
     */
    fun showPreviewInAppMessage(previewId: String) {
        repository.showPreviewInApp(previewId)
    }

    /**
     * A preview may always show; any other in-app waits while another one shows and until the
     * next-show time that saveNextShowTime stored for its campaign (epoch seconds).
     */
    fun canShowInApp(isPreview: Boolean, campaignId: Long): Boolean {
        if (isPreview) return true
        if (isShowing.get()) {
            logW("InApp.InAppMessageManager canShowInApp false, another in app message is showing, campaignId: $campaignId")
            return false
        }
        // A campaign with no stored time reads as 0, so it passes this check.
        val nextShowTime = CampaignManager.getInstance().getValue(campaignId) ?: 0L
        if (System.currentTimeMillis() / 1000 < nextShowTime) {
            logW("InApp.InAppMessageManager canShowInApp false, campaign $campaignId can show after $nextShowTime")
            return false
        }
        return true
    }

    fun handleClick(isPreview: Boolean, campaignId: Long, clickJson: JSONObject?) {
        logD("InApp.${this::class.simpleName} onInAppMessageClicked campaign id: $campaignId, data: $clickJson")

        // findCampaign also tracks #iam_clicked. If the campaign is not found, neither the
        // listeners nor the action handling below run.
        val message = findCampaign(isPreview, campaignId, "#iam_clicked", false)
        if (message != null) {
            // kvs is null when clickJson is null, and it is passed on to whichever open helper the
            // action selects.
            val kvs = clickJson?.optString("kvs")
            val action = InAppAction.create(clickJson)

            // Ensure listener callbacks run on the UI thread
            ExecutorUtils.runOnUiThread {
                notifyListenersClicked(this, message, action)
            }

            // Handle default actions natively
            val actionType = action.actionType
            // A custom action notifies listeners twice, once as a click and once through
            // handleCustomAction. Unknown action types only produce the click notification.
            when (actionType) {
                EmPush.ActionType.ACTION_CUSTOM.value -> {
                    handleCustomAction(action)
                }
                EmPush.ActionType.ACTION_DEEPLINK.value -> {
                    PushHelper.openDeeplink(ContextUtils.getActivity(), action.url, kvs)
                }
                EmPush.ActionType.ACTION_OPEN_APP.value -> {
                    PushHelper.openAppFromNotification(ContextUtils.getActivity(), kvs)
                }
                EmPush.ActionType.ACTION_NAVIGATE.value -> {
                    PushHelper.launchDeeplinkActivity(ContextUtils.getActivity(), action.url, kvs)
                }
            }
        }
    }

    fun handleShown(isPreview: Boolean, campaignId: Long) {
        logD("InApp.${this::class.simpleName} onInAppMessageShown campaign id: $campaignId")
        // The flag is set before the lookup, so it stays true even if the campaign is not found,
        // until handleDismissed clears it.
        isShowing.set(true)

        // isShown = true makes findCampaign store the next-show time for campaigns that have
        // delayHours above zero.
        val message = findCampaign(isPreview, campaignId, "#iam_shown", true)
        if (message != null) {
            val checker = InAppCapUtils.instance

            try {
                var campaignInfo = checker.loadCampaignInfo(campaignId) ?: InAppCampaignData()

                campaignInfo.campaignId = campaignId
                campaignInfo.showCount++

                if (checker.isSameDay(campaignInfo.lastShowTime)) {
                    // The daily count restarts at 1 on the first show of a new day. For example, a
                    // count of 3 from yesterday becomes 1, while a count of 3 from today becomes
                    // 4.
                    campaignInfo.dayShowCount++
                } else {
                    campaignInfo.dayShowCount = 1
                }
                campaignInfo.lastShowTime = System.currentTimeMillis()

                val jsonObject = JSONObject().apply {
                    put("campaignId", campaignInfo.campaignId)
                    put("showCount", campaignInfo.showCount)
                    put("lastShowTime", campaignInfo.lastShowTime)
                    put("dayShowCount", campaignInfo.dayShowCount)
                }

                val jsonString = jsonObject.toString()
                // Each campaign's record is stored as JSON under its own key, for example
                // iam_campaign_info_42.
                val key = "iam_campaign_info_$campaignId"
                SPUtils.putString(key, jsonString)
                // These global totals, in milliseconds and a running count, are updated for every
                // found campaign, previews included.
                SPUtils.putLong("iam_last_show",System.currentTimeMillis())
                SPUtils.putInt("iam_show_count",
                    SPUtils.getInt("iam_show_count", 0) + 1
                )
            } catch (t: Throwable) {
                // Failures while recording show caps are ignored
            }
            // Listeners are notified even if recording the caps failed.
            ExecutorUtils.runOnUiThread {
                notifyListenersShown(this, message)
            }
        }
    }

    fun handleDismissed(isPreview: Boolean, campaignId: Long) {
        logD("InApp.${this::class.simpleName} onInAppMessageDismissed campaign id: $campaignId")
        // The flag is cleared before the lookup, so the next canShowInApp can pass even when this
        // campaign is unknown.
        isShowing.set(false)

        val message = findCampaign(isPreview, campaignId, "#iam_closed", false)
        if (message != null) {
            ExecutorUtils.runOnUiThread {
                notifyListenersDismissed(this, message)
            }
        }
    }

    fun handleCustomAction(action: InAppAction) {
        logD("InApp.${this::class.simpleName} handleInAppCustomAction: " + action.customData)
        ExecutorUtils.runOnUiThread {
            notifyListenersCustomAction(this, action)
        }
    }

    /**
     * A preview id yields a campaign with an empty name, with no tracking and no next-show time.
     * Any other id must be in the repository cache; otherwise the result is null. A found campaign
     * may schedule its next-show time, is tracked under campaignEventName, and is returned as a
     * new InAppCampaign.
     */
    fun findCampaign(isPreview: Boolean, campaignId: Long, campaignEventName: String, isShown: Boolean): InAppCampaign? {
        if (isPreview) {
            return InAppCampaign.create(campaignId, "")
        } else {
            val cache = repository.cache
            val campaigns = cache.campaigns ?: return null

            val message = campaigns[campaignId]
            if (message != null) {
                if (isShown && message.delayHours > 0) {
                    // The time is written on the single-thread pool, so the caller does not wait
                    // for storage.
                    SingleThreadUtils.getSinglePool().execute { saveNextShowTime(campaignId, message) }
                }

                val campaignIdStr = message.id.toString()
                val sentCampaignName = message.name

                try {
                    // Record default in-app event tracking
                    val map = JSONObject().apply {
                        put("#campaign_id", campaignIdStr)
                        put("#campaign_name", sentCampaignName)
                    }
                    AnalyseManager.getInstance().trackInternal(campaignEventName, map)
                } catch (t: Throwable) {
                    logW("InApp.${this::class.simpleName} trackInAppEvent failed: $campaignEventName")
                }

                return InAppCampaign.create(message.id, message.name)
            }
        }
        return null
    }
}
