/*
 * Supplies a new default NotificationConfig on each invocation.
 */
package ai.solsavia.code

internal object NotificationConfigFactory : () -> NotificationConfig {
    override fun invoke(): NotificationConfig {
        return NotificationConfig()
    }
}
