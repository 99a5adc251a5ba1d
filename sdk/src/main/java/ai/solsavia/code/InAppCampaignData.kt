package ai.solsavia.code

/**
 * Defaults of zero describe a campaign that has never been shown.
 */
data class InAppCampaignData(
    var campaignId: Long = 0L, // campaign id
    var showCount: Int = 0,// campaign show count
    var lastShowTime: Long = 0L,
    var dayShowCount: Int = 0 ,//today show count
) {

}
