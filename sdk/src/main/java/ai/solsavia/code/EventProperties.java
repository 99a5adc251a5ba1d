package ai.solsavia.code;

import org.json.JSONObject;

/**
 * The properties of an event handed to a TrackEventListener. It wraps the event's own object, so
 * changes made through getProperties() are saved with the event.
 */
public class EventProperties {
    private final JSONObject properties;

    /**
     * The object is kept as given, not copied.
     */
    public EventProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
