/*
 * Stands in for the SDK's own server, which can't be had here: SDK init (POST /init, the init
 * config), event upload (POST /track), in-app messages by campaign id (/iam/nc?id=a,b) and preview
 * messages (GET /iam/preview?id=x). The SDK reaches it at its HOST setting + these paths.
 * It listens on the loopback address only and answers from its app key and config file:
 *   {"init": {d, atk, atkf, sesc, evc, iam: {delay, cs: [campaigns]}},
 *    "messages": {"<campaign id>": message}, "previews": {"<preview id>": message}}
 * Request bodies are the SDK's gzip JSON (plain JSON is read too); answers are plain JSON.
 * GET /stored lists what it stored (inits and events) for a person checking it.
 */
package ai.solsavia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    public static final String INIT_PATH = "/init";
    public static final String EVENT_PATH = "/track";
    public static final String IAM_NC_PATH = "/iam/nc";
    public static final String IAM_PREVIEW_PATH = "/iam/preview";
    public static final String STORED_PATH = "/stored";

    private final String appKey;
    private final JSONObject config;
    private final HttpServer http;
    private final Map<String, String> ssidByUid = new HashMap<>();
    private final List<JSONObject> inits = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    public SdkServer(int port, String appKey, JSONObject config) throws IOException {
        this.appKey = appKey;
        this.config = config;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(INIT_PATH, ex -> handle(ex, this::init));
        http.createContext(EVENT_PATH, ex -> handle(ex, this::event));
        http.createContext(IAM_NC_PATH, ex -> handle(ex, this::campaignMessage));
        http.createContext(IAM_PREVIEW_PATH, ex -> handle(ex, this::previewMessage));
        http.createContext(STORED_PATH, ex -> handle(ex, e -> new Answer(200, stored())));
    }

    public static JSONObject readConfig(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Init requests as stored: status, appk, uid, ssid and the request's fields. */
    public synchronized List<JSONObject> getInits() {
        return new ArrayList<>(inits);
    }

    /** Uploaded events as stored: {"ssid", "base": the request's fields, "event"}. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized JSONObject stored() throws JSONException {
        return new JSONObject().put("inits", new JSONArray(inits)).put("events", new JSONArray(events));
    }

    private Answer init(HttpExchange ex) throws IOException, JSONException {
        if (!"POST".equals(ex.getRequestMethod())) return new Answer(405, null);
        JSONObject body = readBody(ex);
        JSONObject record = new JSONObject().put("appk", body.opt("appk")).put("uid", body.opt("uid"))
                .put("request", body);
        if (!appKey.equals(body.optString("appk"))) {
            // Refused: an error status, no body; the SDK takes the HTTP message as the reason.
            store(inits, record.put("status", 403).put("error", "app key not accepted"));
            return new Answer(403, null);
        }
        String ssid = ssidFor(body);
        store(inits, record.put("status", 200).put("ssid", ssid));
        JSONObject init = config.optJSONObject("init");
        JSONObject answer = new JSONObject(init == null ? "{}" : init.toString());
        return new Answer(200, answer.put("ssid", ssid));
    }

    private Answer event(HttpExchange ex) throws IOException, JSONException {
        if (!"POST".equals(ex.getRequestMethod())) return new Answer(405, null);
        JSONObject body = readBody(ex);
        if (!appKey.equals(body.optString("appk"))) return new Answer(403, null);
        JSONArray list = body.optJSONArray("events");
        if (list == null) return new Answer(400, null);
        body.remove("events");
        String ssid = ssidFor(body);
        for (int i = 0; i < list.length(); i++) {
            store(events, new JSONObject().put("ssid", ssid).put("base", body).put("event", list.get(i)));
        }
        return new Answer(200, new JSONObject().put("ssid", ssid));
    }

    private Answer campaignMessage(HttpExchange ex) throws IOException, JSONException {
        JSONObject messages = config.optJSONObject("messages");
        String ids = queryId(ex);
        if (messages != null && ids != null) {
            for (String id : ids.split(",")) {
                JSONObject message = messages.optJSONObject(id.trim());
                if (message != null) return new Answer(200, message);
            }
        }
        return new Answer(404, null);
    }

    private Answer previewMessage(HttpExchange ex) throws IOException, JSONException {
        JSONObject previews = config.optJSONObject("previews");
        String id = queryId(ex);
        JSONObject message = previews == null || id == null ? null : previews.optJSONObject(id);
        return message == null ? new Answer(404, null) : new Answer(200, message);
    }

    /** One ssid per device: the uid's known one, else the ssid the device sends, else a new one. */
    private synchronized String ssidFor(JSONObject body) {
        String uid = body.optString("uid");
        String ssid = ssidByUid.get(uid);
        if (ssid == null) {
            ssid = body.optString("ssid");
            if (ssid.isEmpty()) ssid = UUID.randomUUID().toString();
            ssidByUid.put(uid, ssid);
        }
        return ssid;
    }

    private synchronized void store(List<JSONObject> list, JSONObject record) throws JSONException {
        list.add(record.put("time", System.currentTimeMillis()));
    }

    private static String queryId(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("id=")) return URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        byte[] data;
        try (InputStream in = ex.getRequestBody()) {
            data = in.readAllBytes();
        }
        // gzip starts with 0x1f 0x8b (the SDK always gzips; plain JSON is accepted for curl)
        if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            }
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private interface Route {
        Answer answer(HttpExchange ex) throws IOException, JSONException;
    }

    private static final class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex, Route route) throws IOException {
        Answer answer;
        try {
            answer = route.answer(ex);
        } catch (JSONException | IOException e) {
            answer = new Answer(400, null);
        } catch (RuntimeException e) {
            answer = new Answer(500, null);
        }
        if (!STORED_PATH.equals(ex.getHttpContext().getPath())) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + answer.status);
        }
        if (answer.body == null) {
            ex.sendResponseHeaders(answer.status, -1);
        } else {
            byte[] out = answer.body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer.status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static void log(String line) {
        if (!Boolean.getBoolean("sdkserver.quiet")) System.err.println("[server] " + line);
    }

    /** java ai.solsavia.server.SdkServer PORT APP_KEY CONFIG.json */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: SdkServer PORT APP_KEY CONFIG.json");
            System.exit(2);
        }
        SdkServer server = new SdkServer(Integer.parseInt(args[0]), args[1], readConfig(args[2]));
        server.start();
        System.err.println("[server] listening on " + server.http.getAddress());
    }
}
