/*
 * Supplies a new, empty LinkedHashSet, which keeps insertion order, on each call.
 */
package ai.solsavia.code

import java.util.LinkedHashSet

internal object AppStatusSetFactory : () -> MutableSet<Any?> {
    override fun invoke(): MutableSet<Any?> = LinkedHashSet()
}
