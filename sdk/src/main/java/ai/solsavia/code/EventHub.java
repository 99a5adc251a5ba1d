package ai.solsavia.code;

import ai.solsavia.common.utils.SPUtils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static ai.solsavia.common.log.SLogKt.sLogD;
import static ai.solsavia.common.log.SLogKt.sLogW;

/**
 * The event queue. Saved events are queued on the worker thread and uploaded through
 * EventReporter.reportEvents in batches of bulkSize: when bulkSize events are waiting, every
 * flushInterval ms, and on a flush message (what=2). A batch that fails to upload stays at the
 * head of the queue for the next flush.
 */
public class EventHub {
    private static final String TAG = EventHub.class.getSimpleName() + ": ";
    private static final int MSG_EVENT = 1;
    private static final int MSG_FLUSH = 2;

    public static final class InstanceHolder {
        public static final EventHub INSTANCE = new EventHub();
    }

    // Events per upload
    public volatile int bulkSize = 5;
    // Upload interval in ms
    public volatile int flushInterval = 5000;

    public final Worker worker;

    // Only touched on the worker thread
    private final List<JSONObject> queue = new ArrayList<>();
    // After a failed upload, new events wait for the timer instead of retrying at once
    private boolean lastUploadFailed = false;

    private EventHub() {
        // If reading the preferences throws, the defaults of 5 events and 5000 ms stay in place.
        try {
            // The thresholds the server sent at an earlier start apply until init answers again
            int size = SPUtils.getInt("flush_bulk_size", 0);
            int interval = SPUtils.getInt("flush_bulk_interval", 0);
            if (size > 0) {
                bulkSize = size;
            }
            // A saved interval under one second is ignored, so a stored 200 keeps the 5000 ms
            // default.
            if (interval >= 1000) {
                flushInterval = interval;
            }
        } catch (Exception ignored) {
        }
        worker = new Worker(this);
    }

    public void dispatch(TrackedEvent event) {
        if (event == null) {
            return;
        }
        // This only posts to the worker's queue, so it can be called from any thread; queueing and
        // upload happen on the worker.
        Message.obtain(worker.handler, MSG_EVENT, event).sendToTarget();
    }

    public static final class Worker {
        public final Handler handler;

        Worker(final EventHub hub) {
            HandlerThread thread = new HandlerThread("EmEventHub");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    hub.handleMessage(msg);
                }
            };
        }
    }

    private void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_EVENT:
                    TrackedEvent event = (TrackedEvent) msg.obj;
                    queue.add(event.getInAppProperties());
                    // A bulkSize of zero or below counts as 1, so each event then flushes on its
                    // own.
                    if (!lastUploadFailed && queue.size() >= Math.max(bulkSize, 1)) {
                        flushQueue();
                    } else {
                        scheduleFlush();
                    }
                    break;
                case MSG_FLUSH:
                    // This drops any other pending flush, so the timer set after this flush counts
                    // a full interval from now.
                    worker.handler.removeMessages(MSG_FLUSH);
                    flushQueue();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Catching Throwable keeps the worker thread alive; the failing message is logged and
            // dropped.
            sLogW(TAG + "handle message " + msg.what + " failed: " + e);
        }
    }

    private void flushQueue() {
        while (!queue.isEmpty()) {
            // Example: with bulkSize 5 and 12 events queued, successful uploads send batches of 5,
            // 5 and 2.
            int count = Math.min(Math.max(bulkSize, 1), queue.size());
            JSONArray batch = new JSONArray();
            for (int i = 0; i < count; i++) {
                batch.put(queue.get(i));
            }
            boolean sent;
            try {
                sent = EventReporter.InstanceHolder.INSTANCE.reportEvents(batch);
            } catch (Exception e) {
                sLogW(TAG + "report events failed: " + e);
                sent = false;
            }
            lastUploadFailed = !sent;
            if (!sent) {
                sLogD(TAG + "batch of " + count + " kept for the next flush, queued: " + queue.size());
                // The loop stops at the first failure so the batch is not retried in a tight loop;
                // the timer set below retries it.
                break;
            }
            // Only this thread changes the queue, so the first count entries are still the ones
            // just sent.
            queue.subList(0, count).clear();
        }
        scheduleFlush();
    }

    private void scheduleFlush() {
        if (!queue.isEmpty() && !worker.handler.hasMessages(MSG_FLUSH)) {
            // Intervals under one second are raised to 1000 ms.
            worker.handler.sendEmptyMessageDelayed(MSG_FLUSH, Math.max(flushInterval, 1000));
        }
    }
}
