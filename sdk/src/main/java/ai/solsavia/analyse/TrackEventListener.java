package ai.solsavia.analyse;

import ai.solsavia.code.EventProperties;

/**
 * Sees each auto-tracked event before it is saved; returning false drops the event.
 */
public interface TrackEventListener {
    /**
     * Set through EmAnalytics.setTrackEventListener; only one listener is held at a time.
     */
    boolean onTrackEvent(EmAnalytics.AutoTrackEventType eventType, String eventName, EventProperties properties);
}
