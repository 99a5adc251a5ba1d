package ai.solsavia.analyse.core.iam

import org.json.JSONObject

/**
 * Shows an in-app message for a tracked event when a campaign matches it.
 */
interface InAppHandler {
    /**
     * All arguments are nullable, so implementations must accept null.
     */
    fun showInAppIfPossible(eid: String?, attributes: JSONObject?, extras: JSONObject?)
}
