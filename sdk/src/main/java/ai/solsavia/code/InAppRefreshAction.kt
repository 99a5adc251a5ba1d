/*
 * Lets an in-app refresh be passed as a plain function; each call starts the bootstrap task.
 */
package ai.solsavia.code

internal object InAppRefreshAction : () -> Unit {
    override fun invoke() {
        InAppBootstrap.BootstrapTask.start(InAppBootstrap.instance)
    }
}
