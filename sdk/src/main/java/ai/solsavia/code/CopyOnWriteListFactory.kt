/*
 * Supplies a new, empty CopyOnWriteArrayList on each call, keeping its concrete type for callers.
 */
package ai.solsavia.code

import java.util.concurrent.CopyOnWriteArrayList

internal object CopyOnWriteListFactory : () -> CopyOnWriteArrayList<Any?> {
    override fun invoke(): CopyOnWriteArrayList<Any?> = CopyOnWriteArrayList()
}
