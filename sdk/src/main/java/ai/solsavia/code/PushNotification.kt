package ai.solsavia.code

import org.json.JSONObject

/**
 * The fields of an EM push payload (the JSON under "SolsaVia") that the notification is built
 * from. Missing fields are null; without a notification_id each push gets its own id.
 */
class PushNotification(json: JSONObject) {
    val channelId: String? = json.optStringOrNull("channel_id")
    val channelName: String? = json.optStringOrNull("channel_name")
    /**
     * A campaign_id that is not numeric gives null instead of failing.
     */
    val campaignId: Long? = json.optStringOrNull("campaign_id")?.toLongOrNull()
    // the push is the campaign's sub item, tracked as #campaign_sub_id
    val pushId: Long? = json.optStringOrNull("campaign_sub_id")?.toLongOrNull()
    /**
     * The fallback keeps the low 32 bits of the current time, so it can be negative. Two pushes in
     * the same millisecond get the same id.
     */
    val notificationId: Int = json.optStringOrNull("notification_id")?.toIntOrNull()
        ?: System.currentTimeMillis().toInt()
    val title: String? = json.optStringOrNull("title")
    val content: String? = json.optStringOrNull("content")
    val subTitle: String? = json.optStringOrNull("sub_title")
    val iconUrl: String? = json.optStringOrNull("icon")
    val bigPictureUrl: String? = json.optStringOrNull("big_picture")
}

/**
 * Missing keys, JSON null and blank values all become null; other values are trimmed, so " abc "
 * becomes "abc".
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
