package ai.solsavia.sdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SmokeTest extends SdkTestBase {
    @Test
    public void trackReachesServer() throws Exception {
        EmSdk.init(APP_KEY);
        startActivity();
        EmSdk.track("add_to_cart", new JSONObject().put("item", "tea"));
        EmSdk.flush();
        List<JSONObject> events = awaitEvents("add_to_cart");
        assertFalse(events.isEmpty());
        assertEquals("tea", events.get(0).getJSONObject("event").getJSONObject("props").getString("item"));
    }
}
