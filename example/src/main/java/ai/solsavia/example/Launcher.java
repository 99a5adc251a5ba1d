package ai.solsavia.example;

import ai.solsavia.server.SdkServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the example: starts the SDK's server replacement, runs the host app under Robolectric
 * ({@link ExampleRun}) and prints what the server stored.
 * Settings (system properties): server.appKey, the key the server accepts (default demo-app-key,
 * the key in the app's manifest); server.port (default 8765, the port in the manifest's
 * ai.solsavia.sdk.HOST); server.config, a config file (default server-config.json from the classpath).
 */
public class Launcher {

    /**
     * A failing test sets exit code 1, but the stored records are still printed first.
     */
    public static void main(String[] args) throws Exception {
        String appKey = System.getProperty("server.appKey", "demo-app-key");
        // Integer.getInteger falls back to 8765 when the property is missing or not a number; this
        // port must match the manifest's HOST.
        int port = Integer.getInteger("server.port", 8765);
        // The config is read before the server starts, so an unreadable config file stops the
        // launch before anything listens.
        SdkServer server = new SdkServer(port, appKey, config());
        server.start();
        System.out.println("Server replacement on 127.0.0.1:" + port + ", accepting app key \"" + appKey + "\"");

        // JUnitCore runs the Robolectric test in this JVM, so the server's stored lists can be
        // read directly afterwards.
        Result result = new JUnitCore().run(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Example run failed: " + failure.getTrace());
        }

        System.out.println("Init requests stored by the server:");
        for (JSONObject init : server.getInits()) {
            // Optional fields are printed only when present: "error" on a refused init, "ssid"
            // when one was given.
            System.out.println("  status " + init.optInt("status")
                    + (init.has("error") ? " (refused: " + init.optString("error") + ")" : "")
                    + ", appk " + init.optString("appk") + ", uid " + init.optString("uid")
                    + (init.has("ssid") ? ", ssid " + init.optString("ssid") : ""));
        }
        System.out.println("Events stored by the server:");
        for (JSONObject record : server.getEvents()) {
            JSONObject base = record.optJSONObject("base");
            System.out.println("  " + record.optJSONObject("event")
                    + "\n    ssid " + record.optString("ssid") + ", appk " + base.optString("appk")
                    + ", uid " + base.optString("uid") + ", bundle " + base.optString("bundle")
                    + ", os " + base.optInt("os") + " " + base.optString("osv") + ", sdkv " + base.optString("sdkv"));
        }
        // This runs after the loop, so "(none)" appears only under the "Events" heading when
        // nothing was stored.
        if (server.getEvents().isEmpty()) {
            System.out.println("  (none)");
        }
        // The server is stopped before exit, because System.exit ends the JVM right after.
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static JSONObject config() throws Exception {
        String file = System.getProperty("server.config");
        // An empty property counts as unset, so the classpath default is used.
        if (file != null && !file.isEmpty()) {
            return SdkServer.readConfig(file);
        }
        try (InputStream in = Launcher.class.getResourceAsStream("/server-config.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
