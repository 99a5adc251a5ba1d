package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.common.log.DevLogKt;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Records uncaught crashes as "#app_crash" (with the stack in #crash_reason) while TRACK_CRASH is
 * on, uploads it, then hands each crash on to the handler that was installed before.
 */
public class CrashTracker implements Thread.UncaughtExceptionHandler {
    private static final String LOG_PREFIX = "CrashTracker: ";

    public static final class Holder {
        public static final CrashTracker INSTANCE = new CrashTracker();
    }

    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean started;

    /**
     * Installs this handler once; later calls do nothing.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        // The earlier handler is captured before this one replaces it, so every crash is still
        // passed on to it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Recording failures are caught so the crash always reaches the previous handler below.
        try {
            if (AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_CRASH)) {
                StringWriter stack = new StringWriter();
                PrintWriter writer = new PrintWriter(stack);
                throwable.printStackTrace(writer);
                writer.flush();
                JSONObject properties = new JSONObject();
                properties.put("#crash_reason", stack.toString());
                AnalyseManager.getInstance().trackInternal("#app_crash", properties);
                // Events are saved in order on the single pool: once this marker has run, the
                // crash is saved. Wait for it briefly before the process goes down.
                final CountDownLatch saved = new CountDownLatch(1);
                SingleThreadUtils.getSinglePool().execute(saved::countDown);
                // The await result is ignored. After 1 s the handler goes on without confirmation.
                saved.await(1, TimeUnit.SECONDS);
                AnalyseManager.getInstance().flush();
                // flush() posts its message to the worker from the single pool, and the worker
                // uploads inside that message: once this marker has passed both, the crash has
                // been sent (or failed to be). Wait for it briefly before the process goes down.
                final CountDownLatch sent = new CountDownLatch(1);
                SingleThreadUtils.getSinglePool().execute(
                        () -> EventHub.InstanceHolder.INSTANCE.worker.handler.post(sent::countDown));
                // At most 3 s more, so the crash is handed on after about 4 s at the latest.
                sent.await(3, TimeUnit.SECONDS);
            }
        } catch (Throwable e) {
            DevLogKt.logW(LOG_PREFIX + "record crash failed: " + e);
        }
        // Runs whether tracking is off, recording succeeded or recording failed.
        Thread.UncaughtExceptionHandler previous = previousHandler;
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            // No earlier handler: report it as the runtime would.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }
}
