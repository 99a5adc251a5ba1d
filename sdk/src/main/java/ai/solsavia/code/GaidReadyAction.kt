package ai.solsavia.code

/**
 * Marks the GAID step of the device-id preparation as done.
 */
internal object GaidReadyAction : () -> Unit {
    override fun invoke() {
        // Each call counts one step toward the two that idReady waits for.
        InAppBootstrap.idReady()
    }
}
