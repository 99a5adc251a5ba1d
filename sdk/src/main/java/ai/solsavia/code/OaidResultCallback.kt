/*
 * Stores the received OAID in OaidManager, then hands the callback to OaidManager.runOnMainThread.
 */
package ai.solsavia.code

class OaidResultCallback(val callback: () -> Unit) : (String) -> Unit {
    override fun invoke(oaid: String) {
        OaidManager.oaid = oaid
        OaidManager.runOnMainThread(callback)
    }
}
