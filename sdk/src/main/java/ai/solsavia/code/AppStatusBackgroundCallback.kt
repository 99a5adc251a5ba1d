/*
 * Adapts a two-argument function call into an onBackground notification, forwarding the activity
 * and the isLast flag unchanged.
 */
package ai.solsavia.code

import ai.solsavia.common.OnAppStatusChangedListener
import android.app.Activity

internal class AppStatusBackgroundCallback(
    private val receiver: OnAppStatusChangedListener
) : (Activity, Boolean) -> Unit {
    override fun invoke(activity: Activity, isLast: Boolean) {
        receiver.onBackground(activity, isLast)
    }

}
