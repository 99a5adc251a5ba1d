package ai.solsavia.code

/**
 * Marks the OAID step of the device-id preparation as done.
 */
internal object OaidReadyCallback : () -> Unit {
    /**
     * Keeps no state, so each invocation calls idReady again.
     */
    override fun invoke() {
        InAppBootstrap.idReady()
    }
}
