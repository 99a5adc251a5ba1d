/*
 * Decides whether an in-app campaign may be shown now. It compares the campaign's cooldown in
 * seconds and its daily cap with show history stored as JSON under a preference key for each
 * campaign. canShow reads that record through loadCampaignInfo and uses isSameDay for the daily
 * check. A record that is missing or cannot be parsed counts as no history and allows the
 * campaign.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.SPUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

internal class InAppCapUtils {
    internal class Checker {

        fun canShow(campaign: Campaign): Boolean {
            logD("InApp.CapUtils check can show campaign: $campaign")
            // With no stored record, neither the cooldown nor the daily cap is applied.
            val campaignInfo = loadCampaignInfo(campaign.id) ?: return true
            val now = System.currentTimeMillis()
            val lastShowTime = campaignInfo.lastShowTime
            val capCooldown = campaign.capSeconds //capCooldown is in seconds, lastShowTime is in milliseconds
            // Check time cooldown
            if (capCooldown > 0 && now - lastShowTime <= capCooldown * 1000L) {
                logW("InApp.CapUtils can show campaign ${campaign.id} cap false, try later after ${campaign.capSeconds} seconds")
                return false
            }

            // Day show cap
            if (campaign.dayCap > 0 && isSameDay(lastShowTime)) {
                val dayShowCount = campaignInfo.dayShowCount
                if (dayShowCount >= campaign.dayCap) {
                    logW("InApp.CapUtils can show campaign ${campaign.id} cap false, campaign day cap: ${campaign.dayCap}, campaign day show count : $dayShowCount, try tomorrow")
                    return false
                }
            }
            return true
        }
        fun isSameDay(time1: Long): Boolean {
            return runCatching {
                val date1 = Date(time1)
                val date2 = Date()
                // Both times are formatted to year, month and day in the device's default time
                // zone, so the result compares calendar dates, not 24-hour spans.
                val sdf = SimpleDateFormat("yyyyMMdd")
                sdf.format(date1) == sdf.format(date2)
            }.getOrDefault(false)
        }

        fun loadCampaignInfo(campaignId: Long): InAppCampaignData? {
            val infoStr = SPUtils.getString("iam_campaign_info_$campaignId", "")
            return if (infoStr.isNullOrEmpty()) {
                null
            } else {
                // Absent fields fall back to 0 through the opt getters; malformed JSON is logged
                // and yields null.
                runCatching {
                    val json = JSONObject(infoStr)
                    InAppCampaignData(
                        campaignId = json.optLong("campaignId"),
                        showCount = json.optInt("showCount"),
                        lastShowTime = json.optLong("lastShowTime"),
                        dayShowCount = json.optInt("dayShowCount")
                    )
                }.getOrElse {
                    logW("InAppData fromJson failed: $infoStr")
                    null
                }
            }
        }
    }
    companion object {
        val instance = Checker()
    }
}
