package ai.solsavia.example;

import ai.solsavia.sdk.EmSdk;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app on a Robolectric device: the app starts (ExampleApp.onCreate inits the SDK), its
 * Activity opens, and the user adds something to the cart. Run by {@link Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The cast holds because @Config makes ExampleApp the application class for this run.
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        // The server's base URL comes from the same manifest meta-data as the app key, so both
        // stay in one place.
        String host = app.metaData("ai.solsavia.sdk.HOST");

        // The SDK sends its init request once the first Activity is there.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 seconds for at least one stored init; a timeout is not a failure and the
        // run goes on.
        waitUntil(host, 10, stored -> stored.getJSONArray("inits").length() > 0);

        JSONObject properties = new JSONObject()
                .put("item", "coffee beans")
                .put("price", 12.5)
                .put("quantity", 2);
        // The event name has no "#" prefix, since names starting with "#" are refused by the track
        // path.
        EmSdk.track("add_to_cart", properties);
        EmSdk.flush();

        // A refused init sends no events: wait a little only, to show that nothing arrives.
        boolean refused = lastInitStatus(stored(host)) != 200;
        // With a refused init, only 2 seconds are spent, so an empty event list is the expected
        // result.
        waitUntil(host, refused ? 2 : 10, stored -> stored.getJSONArray("events").length() > 0);
    }

    /**
     * Its own interface, so checks can throw the checked exceptions that JSON reads raise, which a
     * plain Predicate cannot.
     */
    interface Check {
        boolean done(JSONObject stored) throws Exception;
    }

    /** Lets the device run (main looper and its clock) until the server's records pass the check. */
    private static void waitUntil(String host, int seconds, Check check) throws Exception {
        // Each step is 100 ms, so seconds * 10 steps: 10 seconds gives 100 polls.
        for (int i = 0; i < seconds * 10; i++) {
            // Moves the main looper's clock 100 ms ahead and runs what falls due; posted SDK work
            // runs only through this.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (check.done(stored(host))) {
                return;
            }
            // A real-time pause as well, so threads outside the looper, such as network sends, can
            // make progress.
            Thread.sleep(100);
        }
    }

    /**
     * The last element is the most recent init; 0 stands for "no init stored".
     */
    private static int lastInitStatus(JSONObject stored) {
        JSONArray inits = stored.optJSONArray("inits");
        return inits == null || inits.length() == 0 ? 0 : inits.optJSONObject(inits.length() - 1).optInt("status");
    }

    /** What the server stored, read from its GET /stored endpoint. */
    private static JSONObject stored(String host) throws Exception {
        // NO_PROXY keeps any system proxy out of the request to the local server.
        HttpURLConnection connection = (HttpURLConnection) new URL(host + "/stored").openConnection(Proxy.NO_PROXY);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
