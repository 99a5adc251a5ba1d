package ai.solsavia.code

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's worker threads and the main-thread handler.
 */
object ExecutorHolder {
    /**
     * Numbers the threads across the process: em-worker-1, em-worker-2, and so on.
     */
    private val threadCount = AtomicInteger(0)

    // Daemon threads, so pending SDK work never keeps the process alive.
    private val threadFactory = ThreadFactory { runnable ->
        Thread(runnable, "em-worker-" + threadCount.incrementAndGet()).apply { isDaemon = true }
    }

    /**
     * Three core threads, shared by all delayed and periodic SDK work.
     */
    val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(3, threadFactory)

    /**
     * Created on first use and bound to the main looper, so posted work runs on the UI thread.
     */
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
}
