/*
 * Supplies a new, empty CopyOnWriteArrayList, typed as a general mutable list, on each call.
 */
package ai.solsavia.code

import java.util.concurrent.CopyOnWriteArrayList

internal object StatusListenerListFactory : () -> MutableList<Any?> {
    override fun invoke(): MutableList<Any?> = CopyOnWriteArrayList()
}
