package ai.solsavia.analyse.core.iam;

import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.code.TrackedEvent;
import ai.solsavia.common.log.DevLogKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events tracked before init, so they can still trigger in-app messages once the
 * init config (with the campaigns) has arrived.
 */
public final class InAppTriggerHelper {
    private static final String TAG = "InApp.InAppTriggerHelper ";

    /**
     * Filled by addEvent from any thread and emptied only by onInitSuccess. Every access locks the
     * list itself.
     */
    private static final List<TrackedEvent> PENDING_EVENTS = new ArrayList<>();

    private InAppTriggerHelper() {
    }

    public static void addEvent(String eventName, TrackedEvent event) {
        if (eventName == null || event == null) return;
        synchronized (PENDING_EVENTS) {
            PENDING_EVENTS.add(event);
        }
        DevLogKt.logD(TAG + "event kept until init: " + eventName);
    }

    /**
     * Hands the kept events to InAppManager in their order. Runs on the event thread, after any
     * event still being saved there.
     */
    public static void onInitSuccess() {
        // The single-thread pool runs this after the tasks already queued on it.
        SingleThreadUtils.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                List<TrackedEvent> events;
                synchronized (PENDING_EVENTS) {
                    // Copied and cleared under the lock, then replayed outside it, so addEvent is
                    // never blocked by in-app work. Events added after the copy wait for a later
                    // onInitSuccess.
                    events = new ArrayList<>(PENDING_EVENTS);
                    PENDING_EVENTS.clear();
                }
                for (TrackedEvent event : events) {
                    // Each event is guarded on its own, so one failure does not stop the rest.
                    try {
                        InAppManager.getInstance().showInAppIfPossible(event.eventName,
                                event.props, event.getInAppProperties());
                    } catch (Throwable t) {
                        DevLogKt.logW(TAG + "replay " + event.eventName + " failed: " + t.getMessage());
                    }
                }
            }
        });
    }
}
