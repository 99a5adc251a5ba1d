/*
 * Adapts a two-argument function call into an onForeground notification, forwarding the activity
 * and the isFirst flag unchanged.
 */
package ai.solsavia.code

import ai.solsavia.common.OnAppStatusChangedListener
import android.app.Activity

internal class AppStatusForegroundCallback(
    private val receiver: OnAppStatusChangedListener
) : (Activity, Boolean) -> Unit {
    override fun invoke(activity: Activity, isFirst: Boolean) {
        receiver.onForeground(activity, isFirst)
    }
}
