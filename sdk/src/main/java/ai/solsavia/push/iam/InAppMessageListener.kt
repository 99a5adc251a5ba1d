package ai.solsavia.push.iam

import ai.solsavia.push.iam.model.InAppAction
import ai.solsavia.push.iam.model.InAppCampaign

/**
 * App callbacks for in-app messages; all run on the UI thread.
 */
interface InAppMessageListener {
    fun onInAppMessageShown(message: InAppCampaign)

    /**
     * Called for every click, whatever its action type. Custom clicks also reach
     * handleInAppMessageCustomAction.
     */
    fun onInAppMessageClicked(message: InAppCampaign, action: InAppAction)

    fun onInAppMessageDismissed(message: InAppCampaign)

    /**
     * @param customData the click's "kvs" data, for the custom action type
     */
    fun handleInAppMessageCustomAction(customData: Map<String, Any>?)
}
