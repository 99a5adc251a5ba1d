package ai.solsavia.push

/**
 * Push notification callbacks, all on the main thread. The maps hold the push payload
 * (title, url, custom, campaign_id, ...).
 */
interface PushMessageListener {
    /**
     * The data here is non-null, unlike in onNotificationDismissed.
     */
    fun onNotificationReceived(data: Map<String, Any>)

    /**
     * The data here is non-null, unlike in onNotificationDismissed.
     */
    fun onNotificationClicked(data: Map<String, Any>)

    /**
     * @param isClicked true when the notification went away because it was tapped
     */
    fun onNotificationDismissed(data: Map<String, Any>?, isClicked: Boolean)

    /**
     * The payload's custom data for a custom action, null when it could not be parsed.
     */
    fun handleCustomAction(customData: Map<String, Any?>?)
}
