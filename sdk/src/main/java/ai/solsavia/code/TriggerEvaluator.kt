package ai.solsavia.code

import ai.solsavia.common.log.logD
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks a campaign's trigger filters against the event's attributes.
 *
 * Each filter is a JSON object shaped like [AttributeFilter]:
 * {"name": attribute, "operator": op, "value1": v1, "value2": v2, "dataType": t}.
 * Operators: eq, neq, gt, gte, lt, lte, between (v1..v2), contains, notContains, isSet, notSet,
 * inLast (attribute is a time in ms, within the last v1 units v2: "Days", "Weeks" or "Month").
 * The filters are joined by the campaign's operator: "OR" needs one match, anything else all.
 */
internal class TriggerEvaluator private constructor() {

    fun evaluate(eid: String, op: String?, filters: JSONArray?, attrs: JSONObject?): Boolean {
        // No filters means the trigger always matches.
        if (filters == null || filters.length() == 0) return true
        val results = (0 until filters.length()).map { i ->
            val filter = parseFilter(filters.optJSONObject(i))
            // An entry that is not a JSON object counts as a failed match, so under AND it blocks
            // the trigger.
            filter != null && matches(filter, attrs)
        }
        // The operator is compared ignoring case; null or any other value means all filters must
        // match.
        val matched = if ("OR".equals(op, true)) results.any { it } else results.all { it }
        logD("InApp.TriggerEvaluator evaluate $eid, operator: $op, results: $results, matched: $matched")
        return matched
    }

    private fun parseFilter(json: JSONObject?): AttributeFilter? {
        if (json == null) return null
        return AttributeFilter(
            json.optString("name"),
            json.opt("value1"),
            json.opt("value2"),
            json.optString("operator"),
            json.optInt("dataType")
        )
    }

    private fun matches(filter: AttributeFilter, attrs: JSONObject?): Boolean = with(CommonUtils.instance) {
        val name = filter.name
        // A missing attribute, a JSON null and an empty filter name are all treated as unset.
        val value = if (name.isNullOrEmpty()) null else attrs?.opt(name)?.takeIf { it != JSONObject.NULL }
        // Lowercasing lets "notContains" match "notcontains"; an unknown operator never matches.
        // neq is true when the attribute is unset.
        when (filter.operator?.lowercase()) {
            "eq" -> value != null && value.looseEquals(filter.value1)
            "neq" -> value == null || !value.looseEquals(filter.value1)
            "gt" -> compare(value, filter.value1)?.let { it > 0 } ?: false
            "gte" -> compare(value, filter.value1)?.let { it >= 0 } ?: false
            "lt" -> compare(value, filter.value1)?.let { it < 0 } ?: false
            "lte" -> compare(value, filter.value1)?.let { it <= 0 } ?: false
            "between" -> (compare(value, filter.value1)?.let { it >= 0 } ?: false) &&
                    (compare(value, filter.value2)?.let { it <= 0 } ?: false)
            "contains" -> value.containsValue(filter.value1)
            "notcontains" -> !value.containsValue(filter.value1)
            "isset" -> value.isNotEmpty()
            "notset" -> !value.isNotEmpty()
            "inlast" -> {
                val time = toNumber(value)?.toLong()
                val count = toNumber(filter.value1)?.toInt()
                // A count or time that is not numeric gives false; a fractional count is
                // truncated, so 2.9 becomes 2.
                time != null && count != null && time >= getMillisAgo(count, filter.value2?.toString().orEmpty())
            }
            else -> false
        }
    }

    /**
     * Both sides are compared as doubles, so "10" against 9 compares 10.0 with 9.0. If either side
     * is not numeric, every comparison operator returns false.
     */
    private fun compare(value: Any?, other: Any?): Int? {
        val a = toNumber(value) ?: return null
        val b = toNumber(other) ?: return null
        return a.compareTo(b)
    }

    /**
     * Numeric strings are parsed; booleans and other text give null.
     */
    private fun toNumber(value: Any?): Double? = when (value) {
        null -> null
        is Number -> value.toDouble()
        else -> value.toString().toDoubleOrNull()
    }

    companion object {
        val instance = TriggerEvaluator()
    }
}
