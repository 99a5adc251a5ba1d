package ai.solsavia.code;

import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AutoTrackTestBase extends SdkTestBase {
    /**
     * Static, so every marker name in this JVM is different and a wait can never match an earlier
     * test's marker.
     */
    private static int markers;

    /** Tracks a marker, flushes and waits for it: the events saved before it are then on the server. */
    protected void flushAll() throws Exception {
        String marker = "marker_" + (++markers);
        EmSdk.track(marker);
        EmSdk.flush();
        // Nothing arriving means the flush did not reach the server.
        if (awaitEvents(marker).isEmpty()) throw new AssertionError("no upload");
    }

    /** The properties of the events of that name the server holds now. */
    protected List<JSONObject> stored(String eid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : server.getEvents()) {
            JSONObject event = record.getJSONObject("event");
            // Records with another eid are skipped, so an unknown name gives an empty list.
            if (eid.equals(event.getString("eid"))) found.add(event.getJSONObject("props"));
        }
        return found;
    }
}
