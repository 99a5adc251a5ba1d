/*
 * Holds the in-app settings: whether they came from remote, a delay, and campaigns keyed by id.
 * Two configs compare equal when all three fields match.
 */
package ai.solsavia.code

internal class InAppConfig(
    var fromRemote: Boolean = false,
    var delay: Int = 0,
    var campaigns: Map<Long, Campaign>? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InAppConfig) return false

        if (fromRemote != other.fromRemote) return false
        if (delay != other.delay) return false
        // Map equality compares entries, so two null maps are equal, but null never equals an
        // empty map.
        if (campaigns != other.campaigns) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (fromRemote) 1 else 0
        result = 31 * result + delay
        result = 31 * result + (campaigns?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "InAppConfigEntity(fromRemote=$fromRemote, delay=$delay, campaigns=$campaigns)"
}
