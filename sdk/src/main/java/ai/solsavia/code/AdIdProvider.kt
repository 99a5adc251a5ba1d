package ai.solsavia.code

import ai.solsavia.common.log.logW
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The Google advertising id (GAID) read through Google Play services.
 */
object AdIdProvider {

    class AdInfo(val id: String, val limitAdTracking: Boolean)

    // The read ad info, kept once fetched.
    @Volatile
    var adInfo: AdInfo? = null

    /**
     * Reads the ad info; null when it cannot be read (no Play services, or called on the main
     * thread, where the client refuses to run).
     */
    fun readAdInfo(context: Context): AdInfo? {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // A null id becomes "", so an AdInfo always holds a non-null id.
            AdInfo(info.id ?: "", info.isLimitAdTrackingEnabled)
        } catch (t: Throwable) {
            logW("g read advertising id failed: ", t)
            null
        }
    }

    fun fetchAdInfo(context: Context): AdInfo? {
        return readAdInfo(context)
    }

    /**
     * The GAID, or "" when it cannot be read.
     */
    fun getGaid(context: Context): String {
        // Only a successful read is cached. After a failure, null is not kept and the next call
        // reads again.
        val info = adInfo ?: fetchAdInfo(context)?.also { adInfo = it }
        return info?.id ?: ""
    }
}
