package ai.solsavia.code;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved event on its way to the EventHub. rawEvent is the page's own event object for events
 * from the JS bridge.
 */
public class TrackedEvent {
    public final String eventName;
    public JSONObject props;
    public JSONObject rawEvent;
    // Wall-clock time the event was saved, in ms
    public final long time = System.currentTimeMillis();

    public TrackedEvent(String eventName) {
        this.eventName = eventName;
    }

    /**
     * The event as it is uploaded (and sent with an in-app request): rawEvent when set, else
     * {"eid": name, "props": {...}, "ts": time}.
     */
    public JSONObject getInAppProperties() {
        if (rawEvent != null) {
            // The same rawEvent object is returned, not a copy, so later changes to it appear in
            // the result.
            return rawEvent;
        }
        JSONObject json = new JSONObject();
        try {
            // A null eventName makes put remove the key, so "eid" is left out.
            json.put("eid", eventName);
            json.put("props", props != null ? props : new JSONObject());
            json.put("ts", time);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
