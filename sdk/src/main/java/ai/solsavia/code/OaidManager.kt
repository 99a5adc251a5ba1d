/*
 * Reads the device OAID through MdidSdkHelper and hands it to a caller's callback. getOaid
 * initialises the certificate once, then starts the SDK with a listener that stores the result in
 * oaid. Depending on the return code, the result arrives through the listener, through a
 * TimeoutTask after a delay, or at once as a null supplier. The companion's flags and oaid are
 * shared by every call.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logE
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ExecutorUtils
import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class OaidManager {
    companion object fetcher {
        // marks the callback as delivered; on the main thread the callback is moved to the executor
        fun runOnMainThread(
            callback: () -> Unit
        ) {
            // Setting this first makes any later listener or TimeoutTask delivery skip the
            // caller's callback.
            this.callbackFired.set(true)
            // On the main thread the callback is handed to ExecutorUtils.execute; on any other
            // thread it runs inline.
            if (ExecutorUtils.isMainThread()) {
                ExecutorUtils.execute { callback() }
            } else {
                callback()
            }
        }

        // the OAID step is done (or under way), so a later preparation does not look it up again
        fun complete(callback: () -> Unit) {
            // Sets the same flag as getOaid, so callers checking started treat this path as done.
            this.started.set(true)
            runOnMainThread(callback)
        }

        fun getOaid(context: Context, callback: (String) -> Unit) {
            // callbackFired is cleared so that this lookup's listener may deliver again.
            this.started.set(true)
            // reset callbackFired
            this.callbackFired.set(false)
            // load library msaoaidsec
            try { System.loadLibrary("msaoaidsec") }
            catch (throwable: Throwable) { logE("${mPrefix} get Oaid error: ", throwable) }
            // check sdk
            val sdkVersionCode = 20220815
            // A mismatch only logs a warning; the lookup continues.
            if (MdidSdkHelper.SDK_VERSION_CODE != sdkVersionCode) {
                logW("${mPrefix} SDK version not match: ${MdidSdkHelper.SDK_VERSION_CODE}")
            }
            // init cert
            if (!this.certInitialized) {
                // The asset is named after the app package. If reading it fails, the error is
                // logged and InitCert still gets whatever was read.
                val fileName = "${context.packageName}.cert.pem"
                // load cert from asset file
                var cert = ""
                try {
                    context.assets.open(fileName).use {
                        val br = BufferedReader(InputStreamReader(it))
                        val sb = StringBuilder()
                        var line: String? = null
                        // read line by line
                        while (br.readLine()?.also { other -> line = other } != null) {
                            // readLine strips line endings, so each line gets '\n' appended again.
                            sb.append(line)
                            sb.append('\n')
                        }
                        cert = sb.toString()
                    }
                } catch (throwable: Throwable) {
                    logE("${mPrefix} loadPemFromAssetFile failed: ", throwable)
                }

                // init cert
                this.certInitialized = MdidSdkHelper.InitCert(context, cert)
                // certInitialized stays false on failure, so the next getOaid call tries the
                // certificate again.
                if (!certInitialized) {
                    logW("${mPrefix}getDeviceIds: cert init failed")
                }
            }

            // Each report overwrites oaid, using an empty value when the supplier is null. The
            // callback only runs while callbackFired is unset.
            val listener = IIdentifierListener { idSupplier ->
                this.oaid = idSupplier?.oaid ?: ""
                if (this.callbackFired.get()) return@IIdentifierListener
                callback(this.oaid)
            }
            val code = MdidSdkHelper.InitSdk(context, true, listener)
            val message = when (code) {
                1008612 -> {
                    "${mPrefix}device not supported"
                }
                1008611 -> {
                    "${mPrefix}manufacturer not supported"
                }
                1008613 -> {
                    "${mPrefix}failed to load config file"
                }
                // This code only means the result is delayed. TimeoutTask gets the same listener
                // and forces a null report if nothing arrives in one second.
                1008614 -> {
                    // 获取接口是异步的，结果会在回调中返回
                    logD("${mPrefix}result delay (async)")
                    // 如果还未获取到，则会在超时后，调用用户的回调。
                    val timeout = 1L
                    ExecutorUtils.schedule(TimeoutTask(listener), timeout, TimeUnit.SECONDS)
                    // 该接口返回只是说明 oaid 获取会延迟，并非失败，所以本方法直接返回
                    return
                }
                1008615 -> {
                    "${mPrefix}sdk call error"
                }
                1008616 -> {
                    "${mPrefix}cert not init or check not pass"
                }
                // 以上为失败返回，对于这些失败情况，会在 onSupport 中返回值为 null
                1008610 -> {
                    // 获取接口是同步的
                    logD("${mPrefix}result ok (sync)")
                    // The synchronous result comes through the listener, so no extra report is
                    // made here.
                    return
                }
                else -> {
                    "${mPrefix}getDeviceIds: unknown code: ${code}"
                }
            }
            // 上述的错误，都需额外调用 onSupport(null)
            logW(message)
            // For every failure code, a null report makes the listener store an empty oaid and run
            // the callback.
            listener.onSupport(null)
        }

        private const val mPrefix = "o"

        // OAID 证书是否已初始化
        private var certInitialized: Boolean = false
        private val callbackFired = AtomicBoolean(false)
        /**
         * Public, and set by both getOaid and complete, so callers can tell the OAID step has
         * begun.
         */
        val started = AtomicBoolean(false)
        private val callbacks = CopyOnWriteArrayList<(String) -> Unit>()
        var oaid = ""
    }

    internal class TimeoutTask(private val listener: IIdentifierListener?) : Runnable {
        override fun run() {
            // Runs on the ExecutorUtils scheduler once the delay passes, and logs whether or not a
            // result came.
            logW("${mPrefix} get oaid result delay timeout")
            // 如果在超时前，没有获取到 oaid，则回调为 null
            if (listener != null && !callbackFired.get()) {
                listener.onSupport(null)
            }
        }
    }
}
