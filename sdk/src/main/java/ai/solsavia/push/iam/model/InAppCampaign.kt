/*
 * Holds a campaign's numeric id and optional name, with a static factory for Java callers.
 */
package ai.solsavia.push.iam.model

data class InAppCampaign(val campaignId: Long, val campaignName: String? = "") {
    companion object {

        @JvmStatic
        fun create(campaignId: Long, campaignName: String?): InAppCampaign {
            return InAppCampaign(campaignId, campaignName)
        }
    }
}
