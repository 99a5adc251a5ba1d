package ai.solsavia.code;

import android.os.SystemClock;

/**
 * Started by timeEvent; startTime is elapsedRealtime, so it is not moved by wall-clock changes.
 */
public class EventTimer {
    public final long startTime;

    public EventTimer() {
        // Taken at construction, in milliseconds since boot, including deep sleep.
        this.startTime = SystemClock.elapsedRealtime();
    }
}
