/*
 * Exposes static accessors for the Google advertising ID, the OAID and the limit-ad-tracking flag,
 * plus prepareIds, which fills them. prepareIds resets the readiness counter shared through
 * InAppBootstrap and queues the caller's callback. It then loads GAID info and runs
 * GaidReadyAction. Next it resolves the OAID through the MSA SDK if that is on the classpath,
 * otherwise through HMS, and finishes through OaidManager.complete. isReady reads the same
 * counter.
 */
package ai.solsavia.common

import ai.solsavia.code.AdIdProvider
import ai.solsavia.code.GaidReadyAction
import ai.solsavia.code.InAppBootstrap
import ai.solsavia.code.OaidManager
import ai.solsavia.code.OaidReadyCallback
import ai.solsavia.code.OaidResultCallback
import ai.solsavia.common.log.logW

import android.content.Context

import com.huawei.hms.ads.identifier.AdvertisingIdClient

import kotlin.jvm.JvmStatic

class DeviceIdsManager private constructor() {

    companion object {

        /**
         * 获取GAID
         */
        @JvmStatic
        fun getGaid(context: Context): String {
            return AdIdProvider.getGaid(context)
        }

        /**
         * 获取OAID
         */
        @JvmStatic
        fun getOaid(): String {
            return OaidManager.oaid
        }

        /**
         * 是否关闭了广告追踪
         */
        @JvmStatic
        fun isLimitAdTrackingEnabled(context: Context): Boolean {
            // Uses the cached ad info when present; otherwise reads it again, and a null result is
            // treated as tracking limited (true).
            val info = AdIdProvider.adInfo
            return if (info != null) {
                info.limitAdTracking
            } else {
                AdIdProvider.readAdInfo(context)?.limitAdTracking ?: true
            }
        }

        /**
         * 检测获取的ID是否准备好了
         */
        @JvmStatic
        fun isReady(): Boolean {
            return InAppBootstrap.readyState.get() >= 2
        }

        /**
         * 提前准备获取设备ID
         */
        @JvmStatic
        fun prepareIds(context: Context, call: () -> Unit) {
            // Starting the counter at 0 makes a repeated call begin readiness over again; this
            // method does not clear the callback list.
            InAppBootstrap.readyState.set(0)
            InAppBootstrap.callbacks.add(call)

            // GAID
            if (AdIdProvider.adInfo == null) {
                AdIdProvider.adInfo = AdIdProvider.fetchAdInfo(context)
            }
            GaidReadyAction.invoke()

            // OAID
            val callback = OaidReadyCallback
            try {
                // Once OaidManager reports it has started, provider detection is skipped and the
                // flow goes straight to complete with the current oaid.
                if (!OaidManager.started.get()) {
                    val hasMsa = try {
                        Class.forName("com.bun.miitmdid.core.InfoCode")
                        true
                    } catch (e: Throwable) {
                        logW("o com.bun.miitmdid.core.InfoCode Not Found error: " + e.message)
                        false
                    }
                    if (hasMsa) {
                        // MSA SDK 回调结果后再通知
                        OaidManager.getOaid(context, OaidResultCallback(callback))
                        // With MSA present this returns without calling complete here; completion
                        // is left to OaidResultCallback once the SDK answers.
                        return
                    }
                    val hasHms = try {
                        Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                        true
                    } catch (e: Throwable) {
                        false
                    }
                    // If neither the MSA nor the HMS class is found, oaid keeps its current value
                    // and the flow still reaches complete.
                    if (hasHms) {
                        OaidManager.oaid = if (context == null) {
                            ""
                        } else {
                            AdvertisingIdClient.getAdvertisingIdInfo(context).id
                        }
                    }
                }
                OaidManager.complete(callback)
            } catch (e: Throwable) {
                // Any failure, including from the HMS lookup, still calls complete with the same
                // callback, so the OAID step is finished on error too.
                e.printStackTrace()
                OaidManager.complete(callback)
            }
        }
    }
}
