package ai.solsavia.code

/**
 * An in-app message as the server sends it.
 *
 * @property type 0 is a banner, any other value a full-screen page
 * @property delaySeconds wait before the message is loaded and shown
 * @property position banner only: 0 top, otherwise bottom
 * @property margin banner only: distance to the screen edge, in dp
 */
class InAppMessage(
    val campaignId: Long,
    val type: Int,
    val baseUrl: String?,
    val html: String,
    val delaySeconds: Int,
    val animation: Animation
) {
    /**
     * Filled by the parser only for type 0; other types keep 0.
     */
    var position: Int = 0
    var margin: Int = 0

    class Animation(val enter: AnimationType, val exit: AnimationType)

    /**
     * Leaves out baseUrl and html.
     */
    override fun toString(): String =
        "InAppMessage(campaignId=$campaignId, type=$type, delaySeconds=$delaySeconds, position=$position, margin=$margin)"
}
