/*
 * Reacts only to the dismiss broadcast. The JSON payload text is turned into a map before
 * PushHelper reports the dismissal.
 */
package ai.solsavia.push.components

import ai.solsavia.code.PushHelper
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.Utils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Gets the delete intent of a notification swiped away and reports it as dismissed, not clicked.
 */
class PushActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions, and a null intent, are ignored.
        if (intent?.action != "em_dismiss_action") return
        try {
            val payload = intent.getStringExtra("payload_data")
            // An absent or empty payload still reports the dismissal, with a null map. A malformed
            // payload makes JSONObject throw, which is only logged, so no dismissal is reported
            // for it.
            @Suppress("UNCHECKED_CAST")
            val emDataMap = if (payload.isNullOrEmpty()) null else Utils.json2Map(JSONObject(payload)) as Map<String, Any>?
            PushHelper.notifyNotificationDismissed(emDataMap, false)
        } catch (t: Throwable) {
            logW("PushActionReceiver notification dismiss failed: ${t.message}")
        }
    }
}
