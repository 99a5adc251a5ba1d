/*
 * Turns a notification tap into a PushHelper call with the payload text and notification id, then
 * always finishes. A first start and an intent re-delivered to a running instance both go through
 * the same handler.
 */
package ai.solsavia.push.components

import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick
import ai.solsavia.code.PushHelper
import ai.solsavia.common.log.logW
import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Started by a notification tap: hands the push payload and notification id to PushHelper,
 * then closes.
 */
@IgnoreTrackAppViewScreenAndAppClick
class PushActionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        try {
            val payload = intent?.getStringExtra("payload_data")
            // A missing extra reads as 0, and a null intent also gives 0.
            val notificationId = intent?.getIntExtra("notification_id", 0) ?: 0
            if (!payload.isNullOrEmpty()) {
                PushHelper.handleNotificationResponse(this, notificationId, payload)
            } else {
                logW("PushActionActivity notification click return: payload is empty")
            }
        } catch (t: Throwable) {
            logW("PushActionActivity notification click failed: ${t.message}")
        }
        // Finishing runs on every path, so the activity never stays on screen after a tap.
        finish()
    }
}
