/*
 * Reports whether the HMS push message class can be loaded at run time, logging the error and
 * returning false when it cannot.
 */
package ai.solsavia.code

internal object FeatureFlagsHmsCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return try {
            Class.forName("com.huawei.hms.push.RemoteMessage")
            true
        } catch (e: Throwable) {
            ErrorLogger.log(
                e, StringBuilder()
                    .append("h")
                    .append(" HMS messaging SDK not integration: ")
            )
            false
        }
    }
}
