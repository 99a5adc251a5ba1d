package ai.solsavia.code

import org.json.JSONArray

/**
 * One in-app campaign of the init config ("iam" -> "cs").
 *
 * @property capSeconds cooldown between two shows, in seconds
 * @property ignoreGlobalDelay 1 skips the config's global delay
 * @property eid the trigger event name
 * @property filterOperator "AND" / "OR", joins the filters
 * @property filters trigger conditions, each shaped like [AttributeFilter]
 * @property delayHours hours to wait after a show before the next one
 */
data class Campaign(
    val id: Long,
    val name: String,
    val dayCap: Int,
    val capSeconds: Int,
    val ignoreGlobalDelay: Int,
    val eid: String,
    val priority: Int,
    val filterOperator: String?,
    val filters: JSONArray?,
    val delayHours: Int
)
