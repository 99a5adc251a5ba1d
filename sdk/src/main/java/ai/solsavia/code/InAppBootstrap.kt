package ai.solsavia.code

import ai.solsavia.common.DeviceIdsManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logE
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Device-id preparation: readyState counts the finished steps (GAID, OAID); at two the waiting
 * callbacks run once each.
 */
class InAppBootstrap private constructor() {

    /**
     * Prepares the device ids on a worker thread, unless they are ready already.
     */
    class BootstrapTask(private val bootstrap: InAppBootstrap) : Runnable {
        override fun run() {
            // Without an Application the task ends quietly and prepares nothing.
            val application = ContextUtils.getApplication() ?: return
            // One preparation per bootstrap at a time.
            synchronized(bootstrap) {
                if (!DeviceIdsManager.isReady()) {
                    // The completion callback only logs; it does not call idReady.
                    DeviceIdsManager.prepareIds(application) { logD("device ids ready") }
                }
            }
        }

        companion object {
            fun start(bootstrap: InAppBootstrap) {
                ExecutorUtils.execute(BootstrapTask(bootstrap))
            }
        }
    }

    companion object {
        val instance = InAppBootstrap()

        val readyState = AtomicInteger(0)

        @Suppress("UNCHECKED_CAST")
        val callbacks: CopyOnWriteArrayList<() -> Unit> = CopyOnWriteListFactory() as CopyOnWriteArrayList<() -> Unit>

        internal fun idReady() {
            // Every call after the second also passes, so callbacks added later run on the next
            // call.
            if (readyState.incrementAndGet() < 2) return
            val ready: List<() -> Unit>
            synchronized(callbacks) {
                // Copy and remove under one lock so two concurrent calls cannot both run the same
                // callback.
                ready = ArrayList(callbacks)
                callbacks.removeAll(ready)
            }
            ready.forEach {
                try {
                    // A failing callback is logged and does not stop the rest.
                    it()
                } catch (t: Throwable) {
                    logE("device ids ready callback failed: ", t)
                }
            }
        }
    }
}
