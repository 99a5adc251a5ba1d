/*
 * Sends work either to the shared Handler or to the shared scheduled executor held by
 * ExecutorHolder. Every executor-based call does nothing when ExecutorHolder.executor is null. The
 * scheduling calls drop the returned futures, so repeating tasks started here cannot be cancelled
 * through these methods, and removeRunnable() only affects Handler posts.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ExecutorHolder

import android.os.Looper

import java.util.concurrent.TimeUnit

class ExecutorUtils private constructor() {

    companion object {

        /**
         * 是否为主线程
         */
        @JvmStatic
        fun isMainThread(): Boolean {
            // Compares the current thread with the main looper's thread.
            return Looper.getMainLooper().thread == Thread.currentThread()
        }

        @JvmStatic
        fun runOnUiThread(runnable: Runnable) {
            // On the main thread the runnable runs synchronously before this returns. Otherwise it
            // is queued on ExecutorHolder.handler and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
            } else {
                ExecutorHolder.handler.post(runnable)
            }
        }

        @JvmStatic
        fun execute(runnable: Runnable?): Unit? {
            val service = ExecutorHolder.executor
            // Returns null when there is no executor and Unit after submitting, so callers can
            // tell whether the task was accepted.
            if (service == null) return null
            service.execute(runnable)
            return Unit
        }

        @JvmStatic
        fun scheduleAtFixedRate(runnable: Runnable?, initialDelay: Long, period: Long, timeUnit: TimeUnit) {
            val service = ExecutorHolder.executor
            service?.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit)
        }

        @JvmStatic
        fun scheduleWithFixedDelay(runnable: Runnable?, initialDelay: Long, period: Long, timeUnit: TimeUnit) {
            val service = ExecutorHolder.executor
            // The parameter named period is passed as the delay between the end of one run and the
            // start of the next.
            service?.scheduleWithFixedDelay(runnable, initialDelay, period, timeUnit)
        }

        @JvmStatic
        fun schedule(runnable: Runnable?, delay: Long, timeUnit: TimeUnit) {
            val service = ExecutorHolder.executor
            service?.schedule(runnable, delay, timeUnit)
        }

        @JvmStatic
        fun postDelayed(runnable: Runnable, delayMillis: Long) {
            ExecutorHolder.handler.postDelayed(runnable, delayMillis)
        }

        @JvmStatic
        fun removeRunnable(runnable: Runnable?) {
            // A null runnable is ignored. Only callbacks posted to ExecutorHolder.handler are
            // removed, not tasks on the executor.
            if (runnable != null) {
                ExecutorHolder.handler.removeCallbacks(runnable)
            }
        }
    }
}
