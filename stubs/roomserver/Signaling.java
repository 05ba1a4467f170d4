// Stand-in replacement for the room servers (auth, signaling, metrics) that the library talks to:
// its signaling part. A WebSocket server speaking "type=json", one message per text frame, that
// keeps each room's players, published streams and subscriptions for real and answers SDP offers
// and ICE plainly (there is no media server behind it).
package roomserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a WebSocket signaling server on a loopback port that the system picks: each text frame is
 * split at its first "=" into a type and a JSON body, every frame is recorded via the server
 * before it is handled, and all room state is changed only under one lock. A socket becomes a
 * player through "auth", whose token the server maps to a room and player id; it then gets a fresh
 * reconnect token. When a socket closes, its player leaves the room and is parked with its streams
 * and subscriptions under that token, and a later "auth" for the same room and player with that
 * token restores them. A published stream is announced to others only after its offer and a
 * candidate have both arrived. SDP answers are built from the offer by swapping send and receive
 * directions, and subscriptions also get the publisher's msid and video size and rate lines.
 * startAndWait must be called first; it waits up to ten seconds for the server to start and then
 * pings every player every ten seconds.
 */
final class Signaling extends WebSocketServer {

    // Error codes this replacement answers with. It never uses 10004 or 10012: those make the
    // library rejoin.
    static final int BAD_ACCESS_TOKEN = 10001;
    static final int KICKED_OUT = 10006;
    static final int NO_SUCH_STREAM = 10021;
    static final int NO_SUCH_PLAYER = 10022;
    static final int NO_SUCH_CONNECTION = 10023;
    static final int UNKNOWN_COMMAND = 10024;
    private static final long PING_SECONDS = 10;

    private static final class Room {
        final String name;
        final Map<String, Player> players = new LinkedHashMap<>();
        final Map<String, Stream> streams = new LinkedHashMap<>();

        Room(String name) {
            this.name = name;
        }
    }

    private static final class Player {
        final String id;
        final Room room;
        final WebSocket socket;
        int reconnToken;
        /** Subscriptions by connection id. */
        final Map<String, Connection> subs = new LinkedHashMap<>();
        /** Its streams, taken out of the room while it is dropped and waits for a reconnect. */
        List<Stream> parkedStreams = new ArrayList<>();

        Player(String id, Room room, WebSocket socket) {
            this.id = id;
            this.room = room;
            this.socket = socket;
        }
    }

    private static final class Stream {
        final String id;
        final String playerId;
        boolean audio;
        boolean video;
        boolean muteAudio;
        boolean muteVideo;
        /** The publisher's last offer: its a=msid, a=framesize and a=framerate lines go to subscribers. */
        String offer;
        /** The publisher's own media connection (connection id ""). */
        Connection connection;

        Stream(String id, String playerId) {
            this.id = id;
            this.playerId = playerId;
        }
    }

    /** A media connection: a published stream's (connId "") or a subscription. */
    private static final class Connection {
        final String streamId;
        final String connId;
        boolean offered;
        boolean candidate;
        boolean connected;

        Connection(String streamId, String connId) {
            this.streamId = streamId;
            this.connId = connId;
        }
    }

    private final RoomServer server;
    private final Object lock = new Object();
    private final Map<String, Room> rooms = new HashMap<>();
    /** Dropped players by reconnect token, with their streams and subscriptions. */
    private final Map<Integer, Player> parked = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "roomserver-timer");
        t.setDaemon(true);
        return t;
    });
    private volatile Exception startError;
    private int nextCandidatePort = 50000;
    volatile String unanswered;

    Signaling(RoomServer server) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.server = server;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null || started.getCount() > 0) {
            throw new IOException("signaling server did not start", startError);
        }
        timer.scheduleAtFixedRate(this::ping, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
        RoomServer.print("signaling error: " + ex);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            Player p = conn.getAttachment();
            if (p != null && p.socket == conn) {
                RoomServer.print("signaling socket closed room=" + p.room.name + " player=" + p.id
                        + ": out of the room, kept for a reconnect");
                leave(p, true);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        int eq = message.indexOf('=');
        String type = eq > 0 ? message.substring(0, eq) : message;
        String body = eq > 0 ? message.substring(eq + 1) : "";
        synchronized (lock) {
            Player p = conn.getAttachment();
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = null;
            }
            String room = p != null ? p.room.name : "-";
            String player = p != null ? p.id : "-";
            if (p == null && type.equals("auth") && json != null) {
                String[] id = server.identity(json.optString("token"));
                if (id != null) {
                    room = id[1];
                    player = id[2];
                }
            }
            server.record(type, room, player, body);
            if (json == null) {
                RoomServer.print("signaling: not type=json, ignored: " + message);
                return;
            }
            if (type.equals(unanswered)) {
                return;
            }
            if (type.equals("auth")) {
                auth(conn, json);
                return;
            }
            if (p == null) {
                RoomServer.print("signaling: " + type + " from a socket in no room, ignored");
                return;
            }
            handle(p, type, json);
        }
    }

    private void handle(Player p, String type, JSONObject json) {
        Room room = p.room;
        String streamId = json.optString("streamid");
        String connId = json.optString("connid");
        switch (type) {
            case "pub": {
                Stream s = room.streams.get(streamId);
                if (s == null || !s.playerId.equals(p.id)) {
                    String id = streamId.isEmpty() || s != null ? server.newId() : streamId;
                    s = new Stream(id, p.id);
                    room.streams.put(id, s);
                }
                s.audio = json.optBoolean("enable-audio", true);
                s.video = json.optBoolean("enable-video", true);
                send(p.socket, "pub-res", obj("streamid", s.id));
                break;
            }
            case "unpub": {
                Stream s = room.streams.get(streamId);
                if (s != null && s.playerId.equals(p.id)) {
                    removeStream(room, s);
                }
                send(p.socket, "unpub-res", obj("streamid", streamId));
                break;
            }
            case "sub": {
                if (!room.streams.containsKey(streamId)) {
                    send(p.socket, "sub-res", obj("streamid", streamId, "code", NO_SUCH_STREAM,
                            "error", "no stream " + streamId + " in room " + room.name));
                    break;
                }
                Connection c = p.subs.get(connId);
                if (c == null || !c.streamId.equals(streamId)) {
                    c = new Connection(streamId, connId.isEmpty() || c != null ? server.newId() : connId);
                    p.subs.put(c.connId, c);
                }
                send(p.socket, "sub-res", obj("streamid", streamId, "connid", c.connId));
                break;
            }
            case "unsub":
                p.subs.remove(connId);
                send(p.socket, "unsub-res", obj("streamid", streamId, "connid", connId));
                break;
            case "webrtc-offer": {
                Connection c = connection(p, streamId, connId);
                Stream s = c == null ? null : room.streams.get(c.streamId);
                if (s == null) {
                    send(p.socket, "webrtc-answer", obj("streamid", streamId, "connid", connId,
                            "code", NO_SUCH_CONNECTION, "error", "no connection " + streamId + "/" + connId));
                    break;
                }
                String offer = json.optString("sdp");
                String answer;
                if (connId.isEmpty()) {
                    s.offer = offer;
                    answer = answer(offer, null);
                } else {
                    answer = answer(offer, s.offer);
                }
                c.offered = true;
                c.connected = false;
                send(p.socket, "webrtc-answer", obj("streamid", c.streamId, "connid", connId, "sdp", answer));
                send(p.socket, "webrtc-candidate", obj("streamid", c.streamId, "connid", connId,
                        "candidate", candidate(offer).toString()));
                checkConnected(p, c);
                break;
            }
            case "webrtc-candidate": {
                Connection c = connection(p, streamId, connId);
                if (c == null) {
                    RoomServer.print("signaling: candidate for no connection " + streamId + "/" + connId + ", ignored");
                    break;
                }
                c.candidate = true;
                checkConnected(p, c);
                break;
            }
            case "mute-stream": {
                Stream s = room.streams.get(streamId);
                boolean muteAudio = json.optBoolean("mute-audio");
                boolean muteVideo = json.optBoolean("mute-video");
                if (s != null && s.playerId.equals(p.id)) {
                    s.muteAudio = muteAudio;
                    s.muteVideo = muteVideo;
                }
                toOthers(room, p, "mute-stream", obj("playerid", p.id, "streamid", streamId,
                        "mute-audio", muteAudio, "mute-video", muteVideo));
                break;
            }
            case "control": {
                String command = json.optString("command");
                String target = json.optString("playerid");
                Player t = room.players.get(target);
                if (!command.equals("kickplayer")) {
                    send(p.socket, "control-res", obj("command", command, "code", UNKNOWN_COMMAND,
                            "error", "unknown command " + command));
                } else if (t == null) {
                    send(p.socket, "control-res", obj("command", command, "playerid", target,
                            "code", NO_SUCH_PLAYER, "error", "no player " + target + " in room " + room.name));
                } else {
                    send(p.socket, "control-res", obj("command", command, "playerid", target));
                    send(t.socket, "disconnect", obj("code", KICKED_OUT, "error", "kicked out of the room by " + p.id));
                    leave(t, false);
                    // The close waits a little, so the library reads the message before it sees the close.
                    timer.schedule(() -> t.socket.close(1000, "kicked out"), 1, TimeUnit.SECONDS);
                }
                break;
            }
            case "disconnect":
                leave(p, false);
                break;
            case "set-merge-opt":
            case "stop-merge":
            case "pong":
                break;
            default:
                RoomServer.print("signaling: unknown type " + type + ", ignored");
                break;
        }
    }

    private void auth(WebSocket conn, JSONObject json) {
        String[] id = server.identity(json.optString("token"));
        if (id == null) {
            send(conn, "auth-res", obj("code", BAD_ACCESS_TOKEN, "error", "access token was not issued here"));
            return;
        }
        Room room = rooms.computeIfAbsent(id[1], Room::new);
        Player old = room.players.get(id[2]);
        if (old != null) {
            // The same user on a new socket: the old one is closed and treated as dropped.
            leave(old, true);
            if (old.socket != conn) {
                old.socket.close(1000, "signed in again");
            }
        }
        int token = json.optInt("reconntoken", 0);
        Player before = parked.get(token);
        if (before != null && before.room == room && before.id.equals(id[2])) {
            parked.remove(token);
        } else {
            before = null;
        }

        Player p = new Player(id[2], room, conn);
        p.reconnToken = server.newNumber();
        room.players.put(p.id, p);
        conn.setAttachment(p);
        toOthers(room, p, "on-player-in", obj("playerid", p.id));

        JSONObject res = new JSONObject();
        if (before != null) {
            JSONArray myPubs = new JSONArray();
            for (Stream s : before.parkedStreams) {
                s.connection = null;
                room.streams.put(s.id, s);
                toOthers(room, p, "on-add-stream", streamJson(s));
                myPubs.put(streamJson(s));
            }
            JSONArray mySubs = new JSONArray();
            for (Connection c : before.subs.values()) {
                if (room.streams.containsKey(c.streamId)) {
                    p.subs.put(c.connId, new Connection(c.streamId, c.connId));
                    mySubs.put(obj("streamid", c.streamId, "connid", c.connId));
                }
            }
            RoomServer.put(res, "my-pubs", myPubs);
            RoomServer.put(res, "my-subs", mySubs);
        }
        JSONArray streams = new JSONArray();
        for (Stream s : room.streams.values()) {
            streams.put(streamJson(s));
        }
        JSONArray players = new JSONArray();
        for (Player q : room.players.values()) {
            players.put(obj("playerid", q.id));
        }
        RoomServer.put(res, "streams", streams);
        RoomServer.put(res, "players", players);
        RoomServer.put(res, "stun-server-addr", "stun:127.0.0.1:3478");
        RoomServer.put(res, "reconntoken", p.reconnToken);
        send(conn, "auth-res", res);
    }

    /** Takes a player out of its room and tells the others; a dropped one is kept for a reconnect. */
    private void leave(Player p, boolean park) {
        Room room = p.room;
        room.players.remove(p.id);
        p.socket.setAttachment(null);
        List<Stream> gone = new ArrayList<>();
        for (Stream s : new ArrayList<>(room.streams.values())) {
            if (s.playerId.equals(p.id)) {
                removeStream(room, s);
                gone.add(s);
            }
        }
        toOthers(room, p, "on-player-out", obj("playerid", p.id));
        if (park) {
            p.parkedStreams = gone;
            parked.put(p.reconnToken, p);
        }
    }

    private void removeStream(Room room, Stream s) {
        room.streams.remove(s.id);
        for (Player q : room.players.values()) {
            q.subs.values().removeIf(c -> c.streamId.equals(s.id));
        }
        for (Player q : room.players.values()) {
            if (!q.id.equals(s.playerId)) {
                send(q.socket, "on-remove-stream", obj("streamid", s.id, "playerid", s.playerId));
            }
        }
    }

    /** The published stream's connection when connId is empty, else the player's subscription. */
    private Connection connection(Player p, String streamId, String connId) {
        if (!connId.isEmpty()) {
            return p.subs.get(connId);
        }
        Stream s = p.room.streams.get(streamId);
        if (s == null || !s.playerId.equals(p.id)) {
            return null;
        }
        if (s.connection == null) {
            s.connection = new Connection(s.id, "");
        }
        return s.connection;
    }

    /** A published stream is announced to the others once its media is connected. */
    private void checkConnected(Player p, Connection c) {
        if (c.offered && c.candidate && !c.connected) {
            c.connected = true;
            send(p.socket, "webrtc-icestate", obj("streamid", c.streamId, "connid", c.connId, "connected", true));
            if (c.connId.isEmpty()) {
                toOthers(p.room, p, "on-add-stream", streamJson(p.room.streams.get(c.streamId)));
            }
        }
    }

    /**
     * The answer: the offer's media lines with the direction turned round. Where the answer sends
     * (a subscription), each media section gets the publisher's a=msid lines of that kind and, for
     * video, its a=framesize and a=framerate lines.
     */
    private String answer(String offer, String publisherOffer) {
        List<List<String>> sections = sections(offer);
        List<List<String>> published = publisherOffer == null ? new ArrayList<>() : sections(publisherOffer);
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(server.newNumber()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (List<String> section : sections.subList(1, sections.size())) {
            String kind = kind(section);
            boolean sends = false;
            for (String line : section) {
                if (line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=sendrecv")
                        || line.equals("a=inactive")) {
                    String direction = line.equals("a=sendonly") ? "recvonly"
                            : line.equals("a=recvonly") ? "sendonly" : line.substring(2);
                    sends = direction.startsWith("send");
                    sdp.append("a=").append(direction).append("\r\n");
                } else if (!line.startsWith("a=msid:") && !line.startsWith("a=framesize:")
                        && !line.startsWith("a=framerate:") && !line.startsWith("a=ssrc:")
                        && !line.startsWith("a=candidate:")) {
                    sdp.append(line).append("\r\n");
                }
            }
            if (!sends) {
                continue;
            }
            for (List<String> pub : published.subList(Math.min(1, published.size()), published.size())) {
                if (!kind(pub).equals(kind)) {
                    continue;
                }
                for (String line : pub) {
                    if (line.startsWith("a=msid:") || (kind.equals("video")
                            && (line.startsWith("a=framesize:") || line.startsWith("a=framerate:")))) {
                        sdp.append(line).append("\r\n");
                    }
                }
            }
        }
        return sdp.toString();
    }

    /** The session lines, then one list per m= section. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<>());
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!line.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String kind(List<String> section) {
        return section.get(0).substring(2).split(" ")[0];
    }

    /** The server's one host candidate, for the offer's first mid. */
    private JSONObject candidate(String offer) {
        String mid = "audio";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length());
                break;
            }
        }
        int port = nextCandidatePort;
        nextCandidatePort = port >= 59999 ? 50000 : port + 1;
        return obj("sdpMid", mid, "sdpMLineIndex", 0,
                "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
    }

    /** Closes a player's socket without a word; the close keeps it for a reconnect. */
    boolean drop(String roomName, String playerId) {
        WebSocket socket;
        synchronized (lock) {
            Room room = rooms.get(roomName);
            Player p = room == null ? null : room.players.get(playerId);
            if (p == null) {
                return false;
            }
            socket = p.socket;
        }
        socket.closeConnection(1006, "dropped by the room server");
        return true;
    }

    private void ping() {
        synchronized (lock) {
            for (Room room : rooms.values()) {
                for (Player p : room.players.values()) {
                    send(p.socket, "ping", new JSONObject());
                }
            }
        }
    }

    private static JSONObject streamJson(Stream s) {
        return obj("streamid", s.id, "playerid", s.playerId, "enable-audio", s.audio, "enable-video", s.video,
                "mute-audio", s.muteAudio, "mute-video", s.muteVideo);
    }

    private static void toOthers(Room room, Player except, String type, JSONObject json) {
        for (Player q : room.players.values()) {
            if (q != except) {
                send(q.socket, type, json);
            }
        }
    }

    private static void send(WebSocket socket, String type, JSONObject json) {
        if (socket.isOpen()) {
            socket.send(type + "=" + json);
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            RoomServer.put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }
}
