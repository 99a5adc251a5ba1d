/*
 * Starts the in-app bootstrap task on the shared InAppBootstrap instance whenever it is invoked.
 */
package ai.solsavia.code

internal object SdkInitAction : () -> Unit {

    override fun invoke() {
        InAppBootstrap.BootstrapTask.start(InAppBootstrap.instance)
    }
}
