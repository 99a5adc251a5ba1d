package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the page events of fragments: "#page_view" when a page is shown and "#page_leave" (with
 * #duration) when it is left.
 */
public class PageEventSender {
    public static final String LOG_PREFIX = "PageEventSender: ";

    /**
     * Start state of the pages shown through trackPageView, keyed by fragment hashCode: the start
     * time (key_page_start_time, elapsedRealtime), #url and #referrer.
     */
    public static final Map<Integer, JSONObject> pageProperties = new ConcurrentHashMap<>();

    /**
     * Records the page's start; the referrer is the page that started before it, which
     * sendPageView then replaces with this page.
     */
    public static void recordStart(Object fragment) {
        if (fragment == null) return;
        try {
            JSONObject startProperties = new JSONObject();
            startProperties.put("key_page_start_time", SystemClock.elapsedRealtime());
            String url = ActivityProperties.getPageUrl(fragment);
            startProperties.put("#url", url);
            String referrer = LastPageState.lastPageUrl;
            if (!TextUtils.isEmpty(referrer)) {
                startProperties.put("#referrer", referrer);
            }
            // Keyed by hashCode, so a later recordStart for the same fragment replaces its earlier
            // start.
            pageProperties.put(fragment.hashCode(), startProperties);
        } catch (JSONException e) {
            DevLogKt.logW(LOG_PREFIX + "recordStart failed: " + e);
        }
    }

    /**
     * Sends "#page_view" with the page's name, #url and #referrer, and makes this page the
     * referrer of the next one.
     */
    public static void sendPageView(Object fragment, String pageName, JSONObject properties) {
        if (fragment == null) return;
        try {
            // The given properties object is filled in place, so the caller's object gains these
            // keys.
            JSONObject eventProperties = properties != null ? properties : new JSONObject();
            if (!TextUtils.isEmpty(pageName)) {
                eventProperties.put("#screen_name", pageName);
            }
            String url = ActivityProperties.getPageUrl(fragment);
            eventProperties.put("#url", url);
            String referrer = LastPageState.lastPageUrl;
            if (!TextUtils.isEmpty(referrer)) {
                eventProperties.put("#referrer", referrer);
            }
            // Updated before the event is sent, so the next page's referrer is this URL even if
            // sending fails.
            LastPageState.lastPageUrl = url;
            AnalyseManager.getInstance().trackInternal("#page_view", eventProperties);
        } catch (JSONException e) {
            DevLogKt.logW(LOG_PREFIX + "sendPageView failed: " + e);
        }
    }

    /**
     * Sends "#page_leave" with the page's screen properties added to the given ones (which may be
     * null when no start was recorded).
     */
    public static void sendPageLeave(Object fragment, JSONObject properties) {
        if (fragment == null) return;
        JSONObject eventProperties = properties != null ? properties : new JSONObject();
        try {
            JsonPropertyUtils.merge(ActivityProperties.buildProperties(null, fragment), eventProperties);
            if (!eventProperties.has("#url")) {
                eventProperties.put("#url", ActivityProperties.getPageUrl(fragment));
            }
        } catch (JSONException e) {
            DevLogKt.logW(LOG_PREFIX + "sendPageLeave failed: " + e);
        }
        // Sent even after a JSON error, with whatever properties were added so far.
        AnalyseManager.getInstance().trackInternal("#page_leave", eventProperties);
    }

    /**
     * Sends the leave of a page whose properties still hold its start time: #duration (seconds)
     * replaces key_page_start_time; a start time of 0 (no start seen) gives no #duration.
     */
    public static void sendPageEvent(Object fragment, JSONObject endProperties) {
        if (fragment == null) return;
        JSONObject eventProperties = endProperties != null ? endProperties : new JSONObject();
        // optLong gives 0 when the key is missing or not a number, which skips the duration.
        long startTime = eventProperties.optLong("key_page_start_time");
        // Removed in every case, so the internal start key is never sent with the event.
        eventProperties.remove("key_page_start_time");
        if (startTime > 0) {
            try {
                Float duration = DurationCalculator.calculate(startTime, SystemClock.elapsedRealtime());
                // A null or non-positive duration leaves #duration out rather than sending zero.
                if (duration != null && duration > 0) {
                    eventProperties.put("#duration", duration);
                }
            } catch (JSONException e) {
                DevLogKt.logW(LOG_PREFIX + "sendPageEvent failed: " + e);
            }
        }
        sendPageLeave(fragment, eventProperties);
    }
}
