package ai.solsavia.analyse.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared single-thread executor, so the work given to it runs in order.
 */
public final class SingleThreadUtils {
    /**
     * The pool is created on the first getSinglePool call.
     */
    private static final class Holder {
        static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "EmSingleThread");
            // A daemon thread does not keep the process alive, so queued work may not run at exit.
            thread.setDaemon(true);
            return thread;
        });
    }

    private SingleThreadUtils() {
    }

    public static ExecutorService getSinglePool() {
        return Holder.POOL;
    }
}
