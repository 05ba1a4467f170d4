// Stand-in replacement for the room servers (auth, signaling, metrics) that the library talks to.
// One process or one JVM runs all three: HTTPS on port 443 for rtc-api.example (access tokens) and
// metrics.example (QoS uploads), with the self-signed certificate in server.p12 beside this file,
// and the WebSocket signaling server (Signaling) on a port of its own, named in the access token.
package roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the replacement once per JVM (port 443 can be bound only once) and gives tests their
 * hooks. Every message and upload it gets is printed one line each and kept in a list.
 */
public final class RoomServer {

    /** The keystore with the certificate for both names; also the client's trust store. */
    public static final String KEYSTORE = "stubs/roomserver/server.p12";
    public static final String KEYSTORE_PASSWORD = "roomserver";
    /** Seconds, answered to every metrics upload as {"sampleInterval": N}. */
    static final int SAMPLE_INTERVAL = 10;

    /** One signaling message received: its type, room, player and JSON body. */
    public static final class Message {
        public final String type;
        public final String room;
        public final String player;
        public final String body;

        Message(String type, String room, String player, String body) {
            this.type = type;
            this.room = room;
            this.player = player;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return type + " room=" + room + " player=" + player + " " + body;
        }
    }

    /** One metrics upload accepted: its path and its gunzipped JSON. */
    public static final class MetricsPost {
        public final String path;
        public final JSONObject body;

        MetricsPost(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private static RoomServer instance;

    private final HttpsServer https;
    private final Signaling signaling;
    private final Random random = new Random();
    /** Access tokens issued: token to {appId, roomName, userId}. */
    private final Map<String, String[]> issued = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<MetricsPost> metricsPosts = new ArrayList<>();
    private volatile int metricsStatus = 200;

    private RoomServer() throws IOException, GeneralSecurityException {
        signaling = new Signaling(this);
        signaling.startAndWait();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        // The default providers: under Robolectric that is Conscrypt, with which the JDK's own TLS
        // fails to initialize.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "roomserver-https");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        https.start();
        print("room server: https on 127.0.0.1:443 (rtc-api.example, metrics.example), signaling on ws://127.0.0.1:"
                + signaling.getPort());
    }

    /** Starts the replacement, once per JVM; later calls return the running one. */
    public static synchronized RoomServer start() {
        if (instance == null) {
            try {
                instance = new RoomServer();
            } catch (BindException e) {
                throw new IllegalStateException("port 443 is taken: by another process, or by a RoomServer"
                        + " loaded by another class loader (such as another Robolectric sandbox)", e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private static synchronized RoomServer running() {
        if (instance == null) {
            throw new IllegalStateException("RoomServer.start() first");
        }
        return instance;
    }

    /** The port of the signaling WebSocket server. */
    public static int signalingPort() {
        return running().signaling.getPort();
    }

    /** A room token as the library reads it: {@code x:y:<base64url of {appId, roomName, userId}>}. */
    public static String roomToken(String appId, String roomName, String userId) {
        JSONObject json = new JSONObject();
        put(json, "appId", appId);
        put(json, "roomName", roomName);
        put(json, "userId", userId);
        return "roomserver:unsigned:" + base64Url(json.toString());
    }

    /** Closes a player's socket without a word, as a broken network would; false if not there. */
    public static boolean dropPlayer(String room, String player) {
        return running().signaling.drop(room, player);
    }

    /**
     * Leaves every later message of this type unanswered: it is printed and kept, and nothing else
     * happens. Null answers everything again.
     */
    public static void leaveUnanswered(String type) {
        running().signaling.unanswered = type;
    }

    /** The HTTP status metrics uploads get: 200 (the default) accepts them, any other refuses them. */
    public static void setMetricsStatus(int status) {
        running().metricsStatus = status;
    }

    /** A copy of the signaling messages received so far, in order. */
    public static List<Message> signalingMessages() {
        RoomServer server = running();
        synchronized (server.messages) {
            return new ArrayList<>(server.messages);
        }
    }

    /** A copy of the metrics uploads accepted so far, in order. */
    public static List<MetricsPost> metricsPosts() {
        RoomServer server = running();
        synchronized (server.metricsPosts) {
            return new ArrayList<>(server.metricsPosts);
        }
    }

    /** Forgets the messages and uploads kept so far. Rooms and players stay. */
    public static void clearRecords() {
        RoomServer server = running();
        synchronized (server.messages) {
            server.messages.clear();
        }
        synchronized (server.metricsPosts) {
            server.metricsPosts.clear();
        }
    }

    /**
     * Runs the replacement until killed. Commands on standard input: "drop ROOM PLAYER",
     * "unanswered TYPE" ("unanswered" alone answers all again), "metrics STATUS".
     */
    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("drop") && words.length == 3) {
                print("drop " + words[1] + " " + words[2] + ": " + (dropPlayer(words[1], words[2]) ? "done" : "no such player"));
            } else if (words[0].equals("unanswered")) {
                leaveUnanswered(words.length > 1 ? words[1] : null);
                print("unanswered: " + (words.length > 1 ? words[1] : "none"));
            } else if (words[0].equals("metrics") && words.length == 2) {
                setMetricsStatus(Integer.parseInt(words[1]));
                print("metrics status: " + words[1]);
            } else if (!words[0].isEmpty()) {
                print("commands: drop ROOM PLAYER | unanswered [TYPE] | metrics STATUS");
            }
        }
        Thread.currentThread().join();
    }

    // Called by Signaling for every message received.
    void record(String type, String room, String player, String body) {
        synchronized (messages) {
            messages.add(new Message(type, room, player, body));
        }
        print("signaling " + type + " room=" + room + " player=" + player);
    }

    /** The {appId, roomName, userId} an access token was issued for, or null. */
    String[] identity(String accessToken) {
        synchronized (issued) {
            return issued.get(accessToken);
        }
    }

    String newId() {
        synchronized (random) {
            return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        }
    }

    int newNumber() {
        synchronized (random) {
            return random.nextInt(1_000_000_000) + 1;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/v3/apps/")) {
                auth(exchange, path);
            } else if (method.equals("POST") && (path.equals("/v1/rtcevent") || path.equals("/v1/rtctask")
                    || path.equals("/v1/rtcfeature"))) {
                metrics(exchange, path);
            } else {
                print("https " + method + " " + path + ": not found");
                reply(exchange, 404, error("not found: " + method + " " + path));
            }
        } catch (RuntimeException | IOException e) {
            print("https error: " + e);
            reply(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // GET /v3/apps/{appId}/rooms/{roomName}/auth?user=..&token=..
    private void auth(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (parts.length != 7 || !parts[4].equals("rooms") || !parts[6].equals("auth")) {
            print("auth: bad path " + path);
            reply(exchange, 404, error("not found: " + path));
            return;
        }
        String appId = parts[3];
        String roomName = parts[5];
        String user = query.get("user");
        String refusal = checkRoomToken(query.get("token"), appId, roomName, user);
        if (refusal != null) {
            print("auth room=" + roomName + " player=" + user + ": refused, " + refusal);
            reply(exchange, 401, error(refusal));
            return;
        }
        JSONObject payload = new JSONObject();
        put(payload, "signalingurl", "ws://127.0.0.1:" + signaling.getPort() + "/signaling");
        put(payload, "session_id", newId());
        String accessToken = base64Url("{\"typ\":\"roomserver\"}") + "." + base64Url(payload.toString()) + "." + newId();
        synchronized (issued) {
            issued.put(accessToken, new String[] {appId, roomName, user});
        }
        print("auth room=" + roomName + " player=" + user + ": access token issued");
        JSONObject answer = new JSONObject();
        put(answer, "accessToken", accessToken);
        reply(exchange, 200, answer.toString());
    }

    // Returns why the room token does not let this user into this room, or null when it does.
    private static String checkRoomToken(String roomToken, String appId, String roomName, String user) {
        if (roomToken == null || user == null) {
            return "user and token are required";
        }
        String[] parts = roomToken.split(":");
        if (parts.length != 3) {
            return "room token is not x:y:payload";
        }
        JSONObject json;
        try {
            json = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return "room token payload is not base64url JSON";
        }
        if (!appId.equals(json.optString("appId"))) {
            return "room token is for app " + json.optString("appId") + ", not " + appId;
        }
        if (!roomName.equals(json.optString("roomName"))) {
            return "room token is for room " + json.optString("roomName") + ", not " + roomName;
        }
        if (!user.equals(json.optString("userId"))) {
            return "room token is for user " + json.optString("userId") + ", not " + user;
        }
        return null;
    }

    // POST /v1/rtcevent | rtctask | rtcfeature, gzip body.
    private void metrics(HttpExchange exchange, String path) throws IOException {
        byte[] data;
        try (InputStream in = exchange.getRequestBody()) {
            data = in.readAllBytes();
        }
        if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            print("metrics " + path + ": not JSON");
            reply(exchange, 400, error("body is not JSON"));
            return;
        }
        // Events and tasks carry an items array; a feature upload is one flat object of features.
        JSONArray items = json.optJSONArray("items");
        int count = items != null ? items.length() : path.equals("/v1/rtcfeature") ? json.length() : 0;
        int status = metricsStatus;
        if (status != 200) {
            print("metrics " + path + " " + count + " items: refused with " + status);
            reply(exchange, status, error("metrics endpoint set to answer " + status));
            return;
        }
        synchronized (metricsPosts) {
            metricsPosts.add(new MetricsPost(path, json));
        }
        print("metrics " + path + " " + count + " items");
        reply(exchange, 200, "{\"sampleInterval\": " + SAMPLE_INTERVAL + "}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        JSONObject json = new JSONObject();
        put(json, "error", message);
        return json.toString();
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static void print(String line) {
        System.out.println("[roomserver] " + line);
    }
}
