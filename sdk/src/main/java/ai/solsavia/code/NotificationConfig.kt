package ai.solsavia.code

/**
 * Small icon and color of shown notifications; null or 0 means the bundled defaults.
 */
internal class NotificationConfig(
    var smallIcon: Int? = null,
    var color: Int? = null
) {
    companion object {
        /**
         * The default lazy mode builds the config once, on first access, even when it is read
         * concurrently.
         */
        val config: Lazy<NotificationConfig> = lazy(NotificationConfigFactory)
    }
}
