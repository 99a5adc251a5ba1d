/*
 * Keeps in-app campaign configuration in memory and decides which campaigns an event may trigger.
 * loadConfig parses campaign JSON into Campaign objects keyed by id in the shared cache.
 * getTriggerCampaigns then narrows those by event id, display caps (canShowCampaign) and attribute
 * filters (evaluateTriggerCondition). A remote load can replace a local one, but once remote data
 * is cached, later remote and local loads both return without changes. showPreviewInApp works
 * apart from the cache: it fetches one message by preview id and displays it.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.RequestBuilder
import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.SPUtils
import ai.solsavia.common.utils.http.BaseRequest
import ai.solsavia.common.utils.isNullOrEmpty
import org.json.JSONArray
import org.json.JSONObject

class InAppRepository {
    /**
     * Read by getTriggerCampaigns and canShowCampaign and written only by loadConfig: the
     * campaigns map, the global delay in minutes, and whether the data came from a remote load.
     */
    internal val cache = InAppConfig()
    /**
     * Set after any completed parse, local or remote, so every later local load returns early.
     */
    private var loaded = false

    /**
     * Synchronized so that checking fromRemote and loaded and then updating the cache happen as
     * one step for concurrent loaders.
     */
    @Synchronized
    fun loadConfig(iamConfig: JSONObject, remote: Boolean) {
        if (iamConfig.length() == 0) {
            return
        }


        // if config is already loaded from remote, don't load it again
        if (remote && cache.fromRemote) {
            logD("InApp.InAppRepository loadConfig return, load remote config already")
            return
        }

        // local config is only loaded once
        if (!remote && loaded) {
            return
        }

        // global delay
        cache.delay = iamConfig.optInt("delay")


        // The global delay has already been written at this point, so a config without a cs array
        // still changes cache.delay but leaves campaigns, fromRemote and loaded untouched.
        val campaignsJsonArr =
            iamConfig.optJSONArray("cs")
                ?: return

        val campaigns: MutableList<Campaign> = ArrayList()

        for (i in 0 until campaignsJsonArr.length()) {
            val campaign =
                campaignsJsonArr.optJSONObject(i) ?: continue

            // Entries that are not JSON objects, or whose eid is empty or missing, are skipped and
            // never reach the cache.
            val eid = campaign.optString("eid")

            if (eid.isNullOrEmpty()) {
                continue
            }

            // Missing numeric keys become 0 through optInt and optLong, so a campaign without iggd
            // falls under the global delay in canShowCampaign.
            val c: Campaign = Campaign(
                campaign.optLong("id"),
                campaign.optString("name"),
                campaign.optInt("dCap"),
                campaign.optInt("delay"),
                campaign.optInt("iggd"),
                eid,
                campaign.optInt("prio"),
                campaign.optString("fo"),
                campaign.optJSONArray("fs"),
                campaign.optInt("rh")
            )

            campaigns.add(c)

        }

        // filter campaigns with same id and pick last one
        val deduplicatedCampaigns: MutableMap<Long, Campaign> = LinkedHashMap<Long, Campaign>()
        // A LinkedHashMap keeps first-seen order while a repeated id overwrites the value: for ids
        // 5, 7, 5 the order is 5 then 7, and 5 maps to the third entry.
        for (item in campaigns) {
            deduplicatedCampaigns.put(item.id, item)
        }

        // update in memory cache
        cache.campaigns = deduplicatedCampaigns


        // set remote config flag
        cache.fromRemote = remote
        loaded = true

    }

    /**
     * Fetch and show a preview in-app message
     *
     * @param previewId id of the preview in-app
     */
    fun showPreviewInApp(previewId: String) {
        ExecutorUtils.execute {
            logD("InApp.InAppRepository showPreviewInApp: $previewId, current activity: ${ContextUtils.getActivity()}")
            val instance = InAppMessageFetcher.instance
            // An exception from the request or from parsing becomes null, and then nothing is
            // shown.
            val response: InAppMessage? = try {
                val inAppMsgUrl = SDKConfiguration.host + "/iam/preview?id=" + previewId
                val response = BaseRequest.get(
                    inAppMsgUrl,
                    RequestBuilder.getHeaders(),
                    true
                )
                instance.parseResponse(response)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            response?.let {
                InAppMessageWebController.show(true, it)
            }
        }

    }

    /**
     * Scans the cached campaigns in map order and keeps those that pass all three checks; an empty
     * cache or any Throwable gives an empty list.
     */
    fun getTriggerCampaigns(eid: String, attributes: JSONObject?): List<Campaign> {
        try {
            if (cache.campaigns.isNullOrEmpty()) {
                logD("InApp.InAppRepository getTriggerCampaigns for $eid return: campaigns is null or empty")
                return emptyList()
            }
            val campaigns: MutableList<Campaign> = ArrayList<Campaign>()
            for (campaign in cache.campaigns!!.values) {
                val filters = campaign.filters
                // The checks short-circuit: the eid match comes first, so caps and filters are
                // evaluated only for campaigns bound to this event.
                if (campaign.eid == eid && canShowCampaign(campaign) && (filters.isNullOrEmpty() || evaluateTriggerCondition(
                        eid,
                        campaign.filterOperator,
                        filters,
                        attributes
                    ))
                ) {
                    campaigns.add(campaign)
                }
            }
            return campaigns.toList()

        } catch (e: Throwable) {
            logW("InApp.InAppRepository getTriggerCampaigns for $eid error: " + e.message)
            return emptyList()
        }

    }

    // check if server cap conditions met, including global delay and campaign cap
    fun canShowCampaign(campaign: Campaign): Boolean {
        var canShow: Boolean
        val checker = InAppCapUtils.instance
        val cacheDelay = cache.delay

        // With iggd equal to 1, only the campaign's own cap decides; the global delay and the
        // stored last show time are ignored.
        if (campaign.ignoreGlobalDelay == 1) {
            // ignore global delay, check campaign cap
            logD("InApp.CapUtils check can show campaign ${campaign.id}, ignore global delay, check campaign cap")
            canShow = checker.canShow(campaign)
        } else {
            val lastShowTime = SPUtils.getLong("iam_last_show", 0L)
            logD("InApp.CapUtils check can show campaign ${campaign.id} global cap delay: $cacheDelay minutes, last show time: $lastShowTime")
            // Example: with a delay of 30 minutes the window is 1,800,000 ms, so a message shown
            // 10 minutes ago (600,000 ms) blocks the campaign. A stored value of 0 means nothing
            // has been shown yet, which lets the campaign pass on to the cap check.
            if ((System.currentTimeMillis() - lastShowTime) <= (cacheDelay * 60 * 1000L)) {
                logW("InApp.CapUtils check can show campaign ${campaign.id} global cap false, try later after $cacheDelay minutes")
                canShow = false
            } else {
                canShow = checker.canShow(campaign)
            }

        }
        logD("InApp.InAppRepository can show in app message for campaignId: ${campaign.id}, name: ${campaign.name}, canShow: $canShow")

        return canShow
    }

    /**
     * Evaluate trigger condition
     *
     * @param eid      trigger event id
     * @param op       FilterOperator
     * @param filters  FilterCondition conditions
     * @param attrsObj Attributes to evaluate the conditions against
     * @return true if the conditions are met
     */
    fun evaluateTriggerCondition(
        eid: String, op: String?,
        filters: JSONArray?,
        attrsObj: JSONObject?
    ): Boolean {
        return try {
            logD("InApp.InAppRepository evaluateTriggerCondition() : FilterOperator: $op, Attribute for evaluation: $attrsObj")
            // if no trigger, just show inapp
            if (filters.isNullOrEmpty()) {
                true
            } else TriggerEvaluator.instance.evaluate(eid, op, filters, attrsObj)
        } catch (e: Throwable) {
            ErrorLogger.log(
                e,
                StringBuilder().append("InApp.InAppRepository")
                    .append(" evaluateTriggerCondition() : Error while evaluating condition: ").append(filters)
                    .append(", ")
            )
            false
        }
    }

}
