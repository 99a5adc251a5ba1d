/*
 * Reads connection and carrier details through the shared appContext, falling back to 0 or an
 * empty string when no context is set. getConnectType maps the active connection to a numeric
 * code. For mobile connections, it refines that code using the radio technology reported by
 * TelephonyManager. The remaining functions return the MCC and MNC from the resource
 * configuration, a country ISO that prefers the SIM over the network, and the operator name.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.appContext
import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.text.TextUtils

internal class NetworkUtils private constructor() {
    companion object {
        /**
         * 查看设备的当前网络连接类型
         * WiFi，2G，3G等
         *
         * @return 对应参数含义如上
         */
        @JvmStatic
        fun getConnectType(): Int {
            val application = appContext ?: return 0
            val connMgr = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
            // This is null when nothing is connected. A null type, like any type other than the
            // three handled here, matches no branch, so the result stays 0.
            val networkInfo = connMgr.activeNetworkInfo
            var ret = 0

            // Codes are 1 ethernet, 2 wifi, 3 mobile of unknown generation, 4 for the 2G group, 5
            // for the 3G group, 6 for LTE, and 7 for NR.
            when (networkInfo?.type) {
                ConnectivityManager.TYPE_ETHERNET -> {
                    ret = 1
                }
                ConnectivityManager.TYPE_WIFI -> {
                    ret = 2
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    try {
                        // Without a TelephonyManager, a mobile connection is reported as mobile of
                        // unknown generation.
                        val tm = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return 3
                        // For example, HSPA maps to 5, LTE to 6, and any unlisted value, such as
                        // unknown, maps to 3.
                        return when (tm.networkType) {
                            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 4
                            TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 5
                            TelephonyManager.NETWORK_TYPE_LTE -> 6
                            TelephonyManager.NETWORK_TYPE_NR -> 7
                            else -> 3
                        }
                    } catch (e: Exception) {
                        // 获取失败时按未知移动网络处理
                    }
                    // This is reached only when the radio type lookup throws.
                    return 3
                }
            }
            return ret
        }

        /**
         * 查看当前网络运营商
         *
         * @return MCC 与 MNC 拼接的字符串
         */
        @JvmStatic
        fun getMCCMNC(): String {
            val application = appContext ?: return ""
            // Both values are ints joined without zero padding. For example, mcc 234 with mnc 15
            // gives "23415", but with mnc 5 it gives "2345".
            return application.resources.configuration.run { "$mcc$mnc" }
        }

        @JvmStatic
        fun getNetworkCountryIso(): String? {
            try {
                val application = appContext ?: return ""
                val tm = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val simCountryIso = tm?.simCountryIso
                // A null or empty SIM value falls back to the network value. A missing
                // TelephonyManager yields null rather than an empty string.
                return if (!TextUtils.isEmpty(simCountryIso)) simCountryIso else tm?.networkCountryIso
            } catch (e: Exception) {
            }
            // This is reached only when an exception was caught above.
            return ""
        }

        @JvmStatic
        fun getNetworkOperator(): String? {
            val application = appContext ?: return ""
            // This returns null when the telephony service is unavailable, but an empty string
            // when there is no context.
            return (application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName
        }
    }
}
