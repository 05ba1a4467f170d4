/*
 * Runs the signaling side of a room session. It turns a room token into an access token over HTTP,
 * opens a WebSocket to the signaling URL, authenticates, and then exchanges publish, subscribe,
 * SDP, ICE and control messages as "type=json" text. Public calls post work onto one private
 * handler thread, and incoming socket messages are posted there too, so the streams list, ids and
 * tokens are mostly read and written on that thread. A ConnectionState field gates sending:
 * requests go out only after auth-res sets AUTHORIZED, and a socket close while still active
 * schedules a delayed rejoin. Request replies cancel a single shared timeout task, and timing data
 * goes to QosManager.
 */
package com.qiniu.droid.rtc.room;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.core.ErrorInfo;
import com.qiniu.droid.rtc.core.PeerInfo;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.qos.QosManager;
import com.qiniu.droid.rtc.util.HttpConnection;
import com.qiniu.droid.rtc.util.RTCUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.SessionDescription;

/**
 * Implements PeerSignalingClient for callers and WebSocketEvents for the socket channel; results
 * flow back through the PeerEvents callback given to the constructor.
 */
public class RoomManager implements PeerSignalingClient, WebSocketEvents {
  private static final String TAG = "RoomManager";
  /**
   * Outgoing message types; each is the prefix before "=" in the text sent on the socket.
   */
  private static final String VDN_PUB = "pub";
  private static final String VDN_UNPUB = "unpub";
  private static final String VDN_SUB = "sub";
  private static final String VDN_UNSUB = "unsub";
  private static final String VDN_PING = "ping";
  private static final String VDN_PONG = "pong";
  private static final String VDN_AUTH = "auth";
  private static final String VDN_DISCONNECT = "disconnect";
  private static final String VDN_SET_MERGE_OPT = "set-merge-opt";
  private static final String VDN_MUTE_STREAM = "mute-stream";
  private static final String VDN_CONTROL = "control";
  private static final String VDS_CONTROL_KICK = "kickplayer";
  private static final String VDS_STOP_MERGE = "stop-merge";

  // Messages received from the server.
  private static final String VDN_AUTH_RES = "auth-res";
  private static final String VDN_PUB_RES = "pub-res";
  private static final String VDN_UNPUB_RES = "unpub-res";
  private static final String VDN_SUB_RES = "sub-res";
  private static final String VDN_SUB_LIST = "my-subs";
  private static final String VDN_UNSUB_RES = "unsub-res";
  private static final String VDN_ON_ADD_STREAM = "on-add-stream";
  private static final String VDN_ON_REMOVE_STREAM = "on-remove-stream";
  private static final String VDN_ON_PLAYER_IN = "on-player-in";
  private static final String VDN_ON_PLAYER_OUT = "on-player-out";
  /**
   * Same string as VDN_MUTE_STREAM, so an incoming mute-stream message is handled by the
   * media-state case in processMessage.
   */
  private static final String VDN_MEDIA_STATE_CHANGED  = "mute-stream";
  private static final String VDN_MY_PUB_LIST = "my-pubs";
  private static final String VDN_USER_LIST = "players";
  private static final String VDN_STREAM_LIST = "streams";
  private static final String VDN_STUN_SERVER_ADDR = "stun-server-addr";
  private static final String VDN_WEBRTC_OFFER = "webrtc-offer";
  private static final String VDN_WEBRTC_ANSWER = "webrtc-answer";
  private static final String VDN_WEBRTC_CANDIDATE = "webrtc-candidate";
  private static final String VDN_WEBRTC_ICESTATE = "webrtc-icestate";
  private static final String VDN_CONTROL_RES = "control-res";

  // Join message constants.
  private static final String VDB_TOKEN = "token";
  private static final String VDB_PLAYER_DATA = "playerdata";
  private static final String VDB_RECONNECT_CODE = "reconntoken";

  // Publish message constants.
  private static final String VDB_STREAM_ID = "streamid";
  private static final String VDB_CONN_ID = "connid";
  private static final String VDB_PLAYER_ID = "playerid";
  private static final String VDB_AUDIO_ENABLED = "enable-audio";
  private static final String VDB_VIDEO_ENABLED = "enable-video";
  private static final String VDB_AUDIO_MUTED = "mute-audio";
  private static final String VDB_VIDEO_MUTED = "mute-video";

  // SetMergeOption message constants.
  private static final String VDB_MERGE_X = "x";
  private static final String VDB_MERGE_Y = "y";
  private static final String VDB_MERGE_Z = "z";
  private static final String VDB_MERGE_W = "w";
  private static final String VDB_MERGE_H = "h";
  private static final String VDB_MERGE_VISIBLE = "visible";

  // ICE candidates message constants.
  private static final String VDB_CANDIDATE_ID = "sdpMid";
  private static final String VDB_SDP = "sdp";
  private static final String VDB_CANDIDATE_LABEL = "sdpMLineIndex";
  private static final String VDB_CANDIDATE = "candidate";

  // Announced exit message constants.
  private static final String VDB_DISCONNECT_CODE = "code";
  private static final String VDB_DISCONNECT_ERROR = "error";
  private static final String VDB_APPID = "appId";
  private static final String VDB_ROOM_NAME = "roomName";
  private static final String VDB_USER_ID = "userId";

  // We want the web socket to be reconnected.
  private static final int VDE_INTERNAL_EXCEPTION = 10004;
  private static final int VDE_KICKED_BY_SERVER = 10012;
  /**
   * Delay in ms between entering REJOIN and starting the rejoin in scheduleRejoin.
   */
  private static final int CLOSE_TIMEOUT = 1000;
  /**
   * A request with no reply within this many ms reports error 20102 through onError.
   */
  private static final int SIGNAL_TIMEOUT_MS = 8000;

  private PeerEvents callback;
  /**
   * Kept so a forced rejoin can call joinRoom again with the same token.
   */
  private String roomToken;
  /**
   * Fetched by requestAccessToken; its payload supplies signalingUrl and sessionId, and it is sent
   * as the auth token on every socket open.
   */
  private String accessToken;
  private String sessionId;
  private String signalingUrl;
  /**
   * Id of the local published stream, learned from my-pubs on auth or from pub-res; cleared when
   * the socket closes while active and on errors 10004 and 10012. Messages about the local user
   * use it instead of a streams lookup.
   */
  private String publishStreamId;
  /**
   * Server-issued reconnect code from auth-res; sendAuth includes it only when above 0, and
   * joinRoom resets it so a fresh join never sends an old one.
   */
  private int reconnectToken = 0;
  /**
   * Chooses how the next close rejoins: true calls joinRoom with a new access token, false calls
   * rejoinRoom on the existing one.
   */
  private boolean forceRejoin = false;
  private String roomName;
  private String appId;
  private String userId;
  /**
   * Last publish flags, kept only to report them to QoS when pub-res arrives.
   */
  private boolean publishAudio = true;
  private boolean publishVideo = true;
  /**
   * True when the last player list in auth-res held exactly one entry; an empty or missing list
   * leaves it unchanged.
   */
  private boolean soloInRoom = false;
  /**
   * Start times in ms recorded when each request is sent and passed to QosManager when the
   * matching reply arrives.
   */
  private long joinTime;
  private long publishStartTime;
  private long unpublishStartTime;
  private long subscribeStartTime;
  private long unsubscribeStartTime;
  private long kickStartTime;

  /**
   * Known streams, matched by stream id. Auth-res rebuilds it without the local user's streams,
   * on-add-stream, my-subs and sub-res can add entries, and on-remove-stream and on-player-out
   * remove them.
   */
  private ArrayList<PeerInfo> streams;
  /**
   * Player ids from the last auth-res; join and leave events do not change it.
   */
  private ArrayList<String> playerIds;

  private WebSocketChannel socketChannel;

  private final Handler handler;

  /**
   * NEW while connecting and waiting for auth-res, AUTHORIZED once it arrives, CLOSED after
   * disconnectRoom, ERROR after a socket error, REJOIN while a rejoin is pending and LEAVE after
   * leaveRoom or a final server code. Only LEAVE and REJOIN stop a socket close from scheduling a
   * rejoin.
   */
  private enum ConnectionState {NEW, AUTHORIZED, CLOSED, ERROR, REJOIN, LEAVE}
  private ConnectionState state;

  public RoomManager(PeerEvents callback) {
    this.callback = callback;
    streams = new ArrayList<>();
    playerIds = new ArrayList<>();

    state = ConnectionState.NEW;
    // Every posted Runnable runs on this one thread in post order, which keeps list updates and
    // sends in sequence.
    final HandlerThread handlerThread = new HandlerThread(TAG);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  @Override
  public synchronized void joinRoom(String roomToken) {
    this.roomToken = roomToken;

    // A fresh join starts without a reconnect code and without a forced rejoin, so sendAuth leaves
    // reconntoken out.
    this.reconnectToken = 0;
    this.forceRejoin = false;

    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // Cleared on the handler thread, in order with the messages that walk the list.
        streams.clear();
        connectRoom();
      }
    });
    // Runs on the caller's thread right away, before the posted connect has started.
    QosManager.getInstance().reportRoomToken(this.roomToken);
  }

  @Override
  public String getUserId() {
    return userId;
  }

  @Override
  public ArrayList<String> getParticipantIds() {
    // Returns the same list the handler thread clears and refills, not a copy; the same holds for
    // getStreams.
    return playerIds;
  }

  @Override
  public ArrayList<PeerInfo> getStreams() {
    return streams;
  }

  @Override
  public PeerInfo getStream(String streamId) {
    // Matches on stream id, not user id.
    return findStream("streamId", streamId);
  }

  @Override
  public boolean isAloneInRoom() {
    return soloInRoom;
  }

  @Override
  public void publish(final boolean audio, final boolean video) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendPublish(audio, video);
      }
    });
  }

  @Override
  public void unpublish() {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // Reads publishStreamId when the runnable runs on the handler thread, not when unpublish
        // is called.
        sendUnpublish(publishStreamId);
      }
    });
  }

  @Override
  public void subscribe(final String peerId) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // Maps the user to their stream first; if no stream is known for that user the id is null
        // and sendSubscribe finds no stream and drops the request.
        String streamId = getStreamIdByUser(peerId);
        sendSubscribe(streamId);
      }
    });
  }

  @Override
  public void unsubscribe(final String peerId) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        String streamId = getStreamIdByUser(peerId);
        // The conn id comes from sub-res or my-subs; it is null if neither has been seen for this
        // stream.
        String connId = getConnIdByStream(streamId);
        sendUnsubscribe(streamId, connId);
      }
    });
  }

  @Override
  public void sendSessionDescription(final String peerId, final SessionDescription sdp) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendSdpOffer(peerId, sdp);
      }
    });
  }

  @Override
  public void sendIceCandidate(final String peerId, final IceCandidate candidate) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendCandidate(peerId, candidate);
      }
    });
  }

  @Override
  public void updateTrackState(final String peerId, final boolean muteAudio, final boolean muteVideo) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendMuteStream(peerId, muteAudio, muteVideo);
      }
    });
  }

  @Override
  public synchronized void leaveRoom() {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // quit() lets this runnable finish but drops messages still queued, so work posted after
        // leaving, including pending timeouts and rejoins, never runs.
        handler.getLooper().quit();
        // The leave is reported to QoS only from an authorized session.
        if (state == ConnectionState.AUTHORIZED) {
          QosManager.getInstance().reportLeave(0);
        }
        disconnectRoom();

        // LEAVE makes isActive false, so a later socket close is not treated as a drop and does
        // not rejoin.
        state = ConnectionState.LEAVE;
      }
    });
  }

  @Override
  public void kickOutUser(final String peerId) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendKickPlayer(peerId);
      }
    });
  }

  @Override
  public void setSubscribed(String peerId, boolean subscribed) {
    // Runs on the caller's thread without posting, and changes only the first stream of that user.
    PeerInfo info = findStream("userId", peerId);
    if (info != null) {
      info.subscribed = subscribed;
    }
  }

  @Override
  public void setMergeOption(final String peerId, final int x, final int y, final int z,
                             final int w, final int h, final boolean visible) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendMergeOption(peerId, x, y, z, w, h, visible);
      }
    });
  }

  @Override
  public void stopMerge() {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        sendStopMerge();
      }
    });
  }

  /**
   * Logs and returns false in any other state, so each send method skips its message until
   * auth-res has arrived.
   */
  private synchronized boolean isAuthorized() {
    boolean authorized = (state == ConnectionState.AUTHORIZED);
    if (!authorized) {
      Logging.e(TAG, "Error: send WebSocket message in non authorized state. state = " + state);
    }
    return authorized;
  }

  /**
   * Linear scan returning the first match; key must be "userId" or "streamId", and any other key
   * finds nothing. Example: findStream("userId", "u1") over [{streamId s1, userId u2}, {streamId
   * s2, userId u1}] returns the second entry.
   */
  private PeerInfo findStream(String key, String value) {
    if (streams != null) {
      for (PeerInfo info : streams) {
        if (key.equals("userId")) {
          if (value.equals(info.userId)) {
            return info;
          }
        } else if (key.equals("streamId")) {
          if (info.streamId.equals(value)) {
            return info;
          }
        }
      }
    }
    return null;
  }

  /**
   * Records the connection id for a stream, adding a bare entry with no user id if the stream is
   * not known yet, so a later lookup by stream id still finds the conn id.
   */
  private void setStreamConnId(String streamId, String connId) {
    PeerInfo info = findStream("streamId", streamId);
    if (info != null) {
      info.connId = connId;
    } else {
      info = new PeerInfo();
      info.streamId = streamId;
      info.connId = connId;
      streams.add(info);
    }
  }

  /**
   * Upserts from on-add-stream; an existing entry keeps its subscribed, muted and connId fields.
   */
  private void addOrUpdateStream(String streamId, String playerId, boolean audioEnable, boolean videoEnable) {
    PeerInfo info = findStream("streamId", streamId);
    if (info != null) {
      info.userId = playerId;
      info.audioEnabled = audioEnable;
      info.videoEnabled = videoEnable;
    } else {
      info = new PeerInfo();
      info.streamId = streamId;
      info.userId = playerId;
      info.audioEnabled = audioEnable;
      info.videoEnabled = videoEnable;
      streams.add(info);
    }
  }

  private void setStreamSubscribed(String streamId, boolean subscribed) {
    PeerInfo info = findStream("streamId", streamId);
    if (info != null) {
      info.subscribed = subscribed;
    }
  }

  private void setStreamMuted(String streamId, boolean muteAudio ,boolean muteVideo) {
    PeerInfo info = findStream("streamId", streamId);
    if (info != null) {
      info.audioMuted = muteAudio;
      info.videoMuted = muteVideo;
    }
  }

  /**
   * Removes only the first entry with that stream id; an unknown id removes nothing.
   */
  private void removeStream(String streamId) {
    Iterator<PeerInfo> iter = streams.iterator();
    while (iter.hasNext()) {
      PeerInfo info = iter.next();
      if (info.streamId.equals(streamId)) {
        iter.remove();
        break;
      }
    }
  }

  private String getStreamIdByUser(String peerId) {
    PeerInfo info = findStream("userId", peerId);
    return info != null ? info.streamId : null;
  }

  private String getConnIdByStream(String streamId) {
    PeerInfo info = findStream("streamId", streamId);
    return info != null ? info.connId : null;
  }

  private String getPlayerIdByStream(String streamId) {
    PeerInfo info = findStream("streamId", streamId);
    return info != null ? info.userId : null;
  }

  private void sendSdpOffer(String peerId, SessionDescription sdp) {
    if (!isAuthorized()) {
      return;
    }

    // The local user's own stream is the published one, which auth-res keeps out of streams; any
    // other peer is looked up by user id.
    String streamId = peerId.equals(userId) ? publishStreamId : getStreamIdByUser(peerId);
    String connId = getConnIdByStream(streamId);

    JSONObject json = new JSONObject();

    jsonPut(json, VDB_STREAM_ID, streamId);
    jsonPut(json, VDB_CONN_ID, connId);
    jsonPut(json, VDB_SDP, sdp.description);
    sendMessage(VDN_WEBRTC_OFFER, json);
  }

  private void sendCandidate(String peerId, IceCandidate candidate) {
    if (!isAuthorized()) {
      return;
    }

    String streamId = peerId.equals(userId) ? publishStreamId : getStreamIdByUser(peerId);
    String connId = getConnIdByStream(streamId);

    JSONObject json = new JSONObject();
    jsonPut(json, VDB_STREAM_ID, streamId);
    jsonPut(json, VDB_CONN_ID, connId);
    // The candidate is nested as a JSON string, not an object; processMessage reverses this by
    // parsing that string again. Example:
    // {"streamid":"s1","connid":"c1","candidate":"{\"sdpMLineIndex\":0,...}"}.
    jsonPut(json, VDB_CANDIDATE, candidateToJson(candidate).toString());
    sendMessage(VDN_WEBRTC_CANDIDATE, json);
  }

  /**
   * Appends without clearing; handleJoinResponse clears first. Missing audio and video flags
   * default to enabled, missing mute flags to false, and a bad element is logged and skipped while
   * the rest are still parsed.
   */
  private void parseStreamList(JSONArray streamArray) {
    if (streamArray == null || streamArray.length() == 0) {
      return;
    }

    for (int i = 0; i < streamArray.length(); i++) {
      try {
        JSONObject object = streamArray.getJSONObject(i);
        PeerInfo info = new PeerInfo();
        info.streamId = object.optString(VDB_STREAM_ID);
        info.userId = object.optString(VDB_PLAYER_ID);
        info.audioEnabled = object.optBoolean(VDB_AUDIO_ENABLED, true);
        info.videoEnabled = object.optBoolean(VDB_VIDEO_ENABLED, true);
        info.audioMuted = object.optBoolean(VDB_AUDIO_MUTED);
        info.videoMuted = object.optBoolean(VDB_VIDEO_MUTED);
        // Streams of the local user are left out, so after auth the list holds only remote ones.
        if (!info.userId.equals(userId)) {
          streams.add(info);
        }
      } catch (JSONException e) {
        Logging.e(TAG, "getPublishList error: " + e.getMessage());
      }
    }
  }

  private void parsePlayerList(JSONArray playerArray) {
    if (playerArray == null || playerArray.length() == 0) {
      return;
    }

    for (int i = 0; i < playerArray.length(); i++) {
      try {
        JSONObject object = playerArray.getJSONObject(i);
        String playerId = object.optString(VDB_PLAYER_ID);
        playerIds.add(playerId);
      } catch (JSONException e) {
        Logging.e(TAG, "getUserList error: " + e.getMessage());
      }
    }

    // Counts array entries, including any that failed to parse.
    soloInRoom = (playerArray.length() == 1);
  }

  /**
   * Each my-subs entry sets connId on the matching stream, creating an entry if missing.
   */
  private void parseSubscribeList(JSONArray subArray) {
    if (subArray == null || subArray.length() == 0) {
      return;
    }

    for (int i = 0; i < subArray.length(); i++) {
      try {
        JSONObject object = subArray.getJSONObject(i);
        String streamId = object.optString(VDB_STREAM_ID);
        String connId = object.optString(VDB_CONN_ID);
        setStreamConnId(streamId, connId);
      } catch (JSONException e) {
        Logging.e(TAG, "getSubscribeList error: " + e.getMessage());
      }
    }
  }

  private void sendMuteStream(String peerId, boolean muteAudio, boolean muteVideo) {
    if (!isAuthorized()) {
      return;
    }

    JSONObject json = new JSONObject();
    jsonPut(json, VDB_PLAYER_ID, peerId);
    // The mute message always names the local published stream, whatever peerId is passed.
    jsonPut(json, VDB_STREAM_ID, publishStreamId);
    jsonPut(json, VDB_AUDIO_MUTED, muteAudio);
    jsonPut(json, VDB_VIDEO_MUTED, muteVideo);
    sendMessage(VDN_MUTE_STREAM, json);
  }

  /**
   * CLOSED, ERROR, NEW and AUTHORIZED all count as active.
   */
  private synchronized boolean isActive() {
    return (state != ConnectionState.LEAVE
        && state != ConnectionState.REJOIN);
  }

  /**
   * Posted so the state change is ordered with other handler work. The rejoin runs CLOSE_TIMEOUT
   * ms later, while onRoomLeft is called at once, before it.
   */
  private void scheduleRejoin(final boolean useRoomToken) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // REJOIN makes isActive false, so further closes during the wait do not schedule a second
        // rejoin.
        state = ConnectionState.REJOIN;
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (useRoomToken) {
              // Full rejoin: clears streams and the reconnect code and requests a new access
              // token.
              joinRoom(roomToken);
            } else {
              // Light rejoin reuses signalingUrl, accessToken and the current reconnectToken.
              rejoinRoom();
            }
          }
        }, CLOSE_TIMEOUT);  // Connection close timeout.
        callback.onRoomLeft();
      }
    });
  }

  private void rejoinRoom() {
    Logging.d(TAG, "Rejoin the room");
    // Connects the existing channel object again; a new one is made only if none exists.
    if (socketChannel == null)
      socketChannel = new WebSocketChannel(handler, this);
    state = ConnectionState.NEW;
    socketChannel.connect(signalingUrl);
  }

  /**
   * The room token has three ":"-separated parts and only the third is decoded, as JSON holding
   * appId, roomName and userId. Returns code 0 on success; 20108 for null, 20103 for a wrong part
   * count or undecodable payload, 20104 for bad JSON. Missing fields become empty strings through
   * optString.
   */
  private ErrorInfo parseRoomToken(String roomToken) {
    String errorMessage;
    if (roomToken == null) {
      errorMessage = "parseRoomToken error: roomToken is null!";
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20108, errorMessage);
    }

    // Example: "a:b:c" gives three parts and "c" is decoded; "a:b" gives two and fails with 20103.
    String[] roomParts = roomToken.split(":");
    if (roomParts.length != 3) {
      errorMessage = "parseRoomToken error: roomToken does not match the rules that have been agreed!";
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20103, errorMessage);
    }

    String payload = RTCUtils.decode(roomParts[2]);
    if (payload == null) {
      errorMessage = "parseRoomToken error: roomToken contain illegal characters!";
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20103, errorMessage);
    }

    try {
      JSONObject object = new JSONObject(payload);

      appId = object.optString(VDB_APPID);
      roomName = object.optString(VDB_ROOM_NAME);
      userId = object.optString(VDB_USER_ID);
    } catch (JSONException e) {
      errorMessage = "parseRoomToken error: " + e.getMessage();
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20104, errorMessage);
    }

    return new ErrorInfo(0, null);
  }

  /**
   * The access token has three "."-separated parts, and the second is decoded as JSON giving
   * signalingurl and session_id. Codes match parseRoomToken except that null gives 20109.
   */
  private ErrorInfo parseAccessToken(String accessToken) {
    String errorMessage;
    if (accessToken == null) {
      errorMessage = "parseAccessToken error: accessToken is null!";
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20109, errorMessage);
    }

    // split takes a regex, so the dot is escaped; an unescaped "." would match every character.
    String[] accessParts = accessToken.split("\\.");
    if (accessParts.length != 3) {
      errorMessage = "parseAccessToken error: accessToken does not match the rules that have been agreed!";
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20103, errorMessage);
    }

    String payload = RTCUtils.decode(accessParts[1]);
    if (payload == null) {
      errorMessage = "parseAccessToken error: accessToken contain illegal characters!";
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20103, errorMessage);
    }

    try {
      JSONObject object = new JSONObject(payload);

      signalingUrl = object.optString("signalingurl");
      sessionId = object.optString("session_id");
    } catch (JSONException e) {
      errorMessage = "parseAccessToken error: " + e.getMessage();
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20104, errorMessage);
    }

    return new ErrorInfo(0, null);
  }

  /**
   * Fetches the access token with an HTTP GET built from the parsed room fields, then parses it. A
   * null response returns the connection's response code and error message as the ErrorInfo.
   */
  private ErrorInfo requestAccessToken(String appId, String roomName, String roomToken, String userId) {
    String requestUrl = "https://rtc-api.example/v3/apps/" + appId
        + "/rooms/" + roomName + "/auth?user=" + userId + "&token=" + roomToken;

    HttpConnection request = new HttpConnection("GET", requestUrl, null);
    String response = request.sendRequest(false);
    if (response == null) {
      return new ErrorInfo(request.getResponseCode(), request.getErrorMessage());
    }

    String errorMessage;
    try {
      JSONObject result = new JSONObject(response);
      // A response without accessToken gives "", which parseAccessToken rejects with 20103 because
      // "" splits into one part.
      accessToken = result.optString("accessToken");
    } catch (JSONException e) {
      errorMessage = "getAccessToken error: " + e.getMessage();
      Logging.e(TAG, errorMessage);
      return new ErrorInfo(20104, errorMessage);
    }

    return parseAccessToken(accessToken);
  }

  // Try to connect to the room.
  private void connectRoom() {
    state = ConnectionState.NEW;

    ErrorInfo result = parseRoomToken(roomToken);
    if (result.getCode() != 0) {
      callback.onError(result.getCode(), result.getMessage());
      // A bad room token returns before reportAuth, so only access-token results are reported.
      return;
    }

    QosManager.getInstance().updateUserInfo(userId, roomName, appId);

    Logging.d(TAG, "Connect to room: " + roomName);

    long authStart = System.currentTimeMillis();
    result = requestAccessToken(appId, roomName, roomToken, userId);
    long authEnd = System.currentTimeMillis();

    if (result.getCode() != 0) {
      callback.onError(result.getCode(), result.getMessage());
    } else {
      joinTime = System.currentTimeMillis();
      // Each connectRoom makes a new channel; any earlier one is replaced.
      socketChannel = new WebSocketChannel(handler, this);
      socketChannel.connect(signalingUrl);

      QosManager.getInstance().setSessionIdOrTime(sessionId);
    }

    // Reported on success and failure alike, with the measured HTTP duration.
    QosManager.getInstance().reportAuth(authStart, authEnd, result.getCode(), result.getMessage(), roomToken, accessToken);
  }

  // Sends a join request.
  private void sendAuth(final String token, final String playerData, final int reconnectCode) {
    // Called from onWebSocketOpen with the access token and the user id as player data; the
    // message is built and sent on the handler thread.
    if (socketChannel == null) {
      Logging.e(TAG, "Error: WebSocketChannel is null!");
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        JSONObject json = new JSONObject();
        jsonPut(json, VDB_TOKEN, token);
        // Only a positive code is sent, so a fresh join with code 0 authenticates as new.
        if (reconnectCode > 0) {
          jsonPut(json, VDB_RECONNECT_CODE, reconnectCode);
        }
        jsonPut(json, VDB_PLAYER_DATA, playerData);
        String msg = buildMessage(VDN_AUTH, json);
        // Auth goes out through sendImmediately. All other messages go through send, which is
        // only used once auth-res has called authorize().
        socketChannel.sendImmediately(msg);

        // auth-res or a nonzero server error code cancels this timeout.
        startSignalTimeout(VDN_AUTH, null);
      }
    });
  }

  // Send publish command to web server.
  private void sendPublish(boolean audioEnabled, boolean videoEnabled) {
    if (!isAuthorized()) {
      return;
    }
    Logging.i(TAG, "Publish.");

    publishStartTime = System.currentTimeMillis();
    publishAudio = audioEnabled;
    publishVideo = videoEnabled;

    JSONObject json = new JSONObject();

    // Present after my-pubs or an earlier pub-res, so republishing names the existing stream; a
    // first publish leaves it out and pub-res supplies the id.
    if (publishStreamId != null) {
      jsonPut(json, VDB_STREAM_ID, publishStreamId);
    }
    jsonPut(json, VDB_AUDIO_ENABLED, audioEnabled);
    jsonPut(json, VDB_VIDEO_ENABLED, videoEnabled);
    sendMessage(VDN_PUB, json);

    startSignalTimeout(VDN_PUB, null);
  }

  // Send unpublish command to web server.
  private void sendUnpublish(String streamId) {
    if (!isAuthorized()) {
      return;
    }

    // This checks publishStreamId, which unpublish also passes as streamId.
    if (publishStreamId == null || publishStreamId.isEmpty()) {
      Logging.e(TAG, "Error: steam id can't be empty!");
      return;
    }

    Logging.i(TAG, "Stop publish.");

    unpublishStartTime = System.currentTimeMillis();

    JSONObject json = new JSONObject();
    jsonPut(json, VDB_STREAM_ID, streamId);
    sendMessage(VDN_UNPUB, json);
  }

  // Send subscribe command to web server.
  private void sendSubscribe(String streamId) {
    if (!isAuthorized()) {
      return;
    }

    // getStream looks up by stream id, so this expects a stream id, not a user id.
    PeerInfo stream = getStream(streamId);
    if (stream == null) {
      Logging.e(TAG, "The stream has been losted, so discarded! streamid = " + streamId);
      return;
    }

    if (stream.subscribed) {
      Logging.e(TAG, "The stream has been subscribed, so discarded! streamid = " + streamId);
      return;
    }

    // Marked before sending so a repeated subscribe is dropped while one is pending; a sub-res
    // error code or the timeout clears it again.
    stream.subscribed = true;
    Logging.i(TAG, "Subscribe. streamId = " + streamId);

    subscribeStartTime = System.currentTimeMillis();
    JSONObject json = new JSONObject();
    jsonPut(json, VDB_STREAM_ID, streamId);
    String connId = getConnIdByStream(streamId);
    // connId is sent only when known from my-subs or an earlier sub-res.
    if (connId != null) {
      jsonPut(json, VDB_CONN_ID, connId);
    }
    sendMessage(VDN_SUB, json);

    startSignalTimeout(VDN_SUB, streamId);
  }

  // Send Unsubscribe command to web server.
  private void sendUnsubscribe(String streamId, String connId) {
    if (!isAuthorized()) {
      return;
    }

    Logging.i(TAG, "Unsubscribe. streamId = " + streamId);

    unsubscribeStartTime = System.currentTimeMillis();
    JSONObject json = new JSONObject();
    jsonPut(json, VDB_STREAM_ID, streamId);
    jsonPut(json, VDB_CONN_ID, connId);
    sendMessage(VDN_UNSUB, json);

    // The flag is cleared right after sending, without waiting for unsub-res, and no timeout is
    // started for unsubscribe.
    setStreamSubscribed(streamId, false);
  }

  /**
   * Sets CLOSED first so sends stop, cancels any pending request timeout, and sends a disconnect
   * message with code 0. CLOSED still counts as active, so a close reported afterwards schedules a
   * rejoin unless the caller then sets LEAVE, as leaveRoom does.
   */
  private void disconnectRoom() {
    Logging.i(TAG, "Disconnect. Room state: " + state);

    state = ConnectionState.CLOSED;

    cancelSignalTimeout();

    if (socketChannel != null) {
      JSONObject json = new JSONObject();
      jsonPut(json, VDB_DISCONNECT_CODE, 0);
      jsonPut(json, VDB_DISCONNECT_ERROR, "0");
      String msg = buildMessage(VDN_DISCONNECT, json);

      socketChannel.disconnect(msg, true);
    }
  }

  // Send a kick player command to web server
  private void sendKickPlayer(String peerId) {
    if (!isAuthorized()) {
      return;
    }
    Logging.i(TAG, "kick out user: " + peerId);

    kickStartTime = System.currentTimeMillis();

    JSONObject json = new JSONObject();
    jsonPut(json, "command", VDS_CONTROL_KICK);
    jsonPut(json, VDB_PLAYER_ID, peerId);
    sendMessage(VDN_CONTROL, json);

    startSignalTimeout(VDS_CONTROL_KICK, peerId);
  }

  private void sendMergeOption(String peerId, int x, int y, int z, int w, int h, boolean visible) {
    if (!isAuthorized()) {
      return;
    }
    if (TextUtils.isEmpty(peerId)) {
      Logging.e(TAG, "User id is error!");
      return;
    }

    // The own user maps to the published stream, others to their stream in the list.
    String streamId = peerId.equals(userId) ? publishStreamId : getStreamIdByUser(peerId);

    // send set merge option json data to server
    JSONObject json = new JSONObject();
    jsonPut(json, VDB_STREAM_ID, streamId);
    jsonPut(json, VDB_MERGE_X, x);
    jsonPut(json, VDB_MERGE_Y, y);
    jsonPut(json, VDB_MERGE_Z, z);
    jsonPut(json, VDB_MERGE_W, w);
    jsonPut(json, VDB_MERGE_H, h);
    jsonPut(json, VDB_MERGE_VISIBLE, visible);
    sendMessage(VDN_SET_MERGE_OPT, json);

    Logging.i(TAG, String.format("set merge option: userId = %s, x = %d, y = %d, z = %d, w = %d, h = %d, visible = %s, streamId = %s",
        peerId, x, y, z, w, h, visible, streamId));
  }

  private void sendStopMerge() {
    // The body is an empty JSON object; the type alone carries the request.
    JSONObject json = new JSONObject();
    sendMessage(VDS_STOP_MERGE, json);

    Logging.i(TAG, "stop merge stream.");
  }

  // Reports a fatal signaling error on the handler thread.
  private synchronized void reportError(final String errorMessage) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Logging.e(TAG, errorMessage);
        state = ConnectionState.ERROR;
        callback.onError(20100, errorMessage);
      }
    });
  }

  // Put a |key|, |value| pair in a JSONObject.
  private void jsonPut(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      Logging.e(TAG, "jsonPut error: " + e.getMessage());
    }
  }

  // Converts a IceCandidate to a json.
  private JSONObject candidateToJson(IceCandidate candidate) {
    JSONObject json = new JSONObject();
    jsonPut(json, VDB_CANDIDATE_LABEL, candidate.sdpMLineIndex);
    jsonPut(json, VDB_CANDIDATE_ID, candidate.sdpMid);
    jsonPut(json, VDB_CANDIDATE, candidate.sdp);

    return json;
  }

  // Converts a json to a IceCandidate.
  private IceCandidate candidateFromJson(JSONObject json) throws JSONException {
    // getString and getInt throw on a missing key; the JSONException reaches the catch in
    // processMessage and the candidate is dropped.
    return new IceCandidate(json.getString(VDB_CANDIDATE_ID),
        json.getInt(VDB_CANDIDATE_LABEL),
        json.getString(VDB_CANDIDATE));
  }

  // Builds a "type=json" message string.
  private String buildMessage(String type, JSONObject json) {
    // Example: type "sub" with {"streamid":"s1"} gives sub={"streamid":"s1"}. Pongs are not
    // logged.
    String msg = type + "=" + json.toString();
    if (!type.equals(VDN_PONG)) {
      Logging.d(TAG, "C->WSS: " + type);
    }
    return msg;
  }

  // Sends a message on the WebSocket.
  private void sendMessage(String type, JSONObject json) {
    // A null channel logs and drops the message; otherwise the text is passed to send.
    if (socketChannel == null) {
      Logging.e(TAG, "Error: WebSocket is null!");
      return;
    }
    String msg = buildMessage(type, json);
    socketChannel.send(msg);
  }

  // Sends a pong to server.
  private void sendPong() {
    // Called from processMessage on the handler thread, so the pong is queued behind the message
    // being processed rather than sent inline.
    handler.post(new Runnable() {
      @Override
      public void run() {
        sendMessage(VDN_PONG, new JSONObject());
      }
    });
  }

  // Handle the streams json which get from the server
  private void handleJoinResponse(JSONObject streams) {
    // Rebuilds both lists from scratch. Streams are parsed before my-subs so the conn ids attach
    // to existing entries, then the STUN server is added and the reconnect code read.
    playerIds.clear();
    this.streams.clear();

    if (streams.has(VDN_STREAM_LIST)) {
      JSONArray streamArray = streams.optJSONArray(VDN_STREAM_LIST);
      if (streamArray != null) {
        parseStreamList(streamArray);
      }
    }

    if (streams.has(VDN_USER_LIST)) {
      JSONArray playerArray = streams.optJSONArray(VDN_USER_LIST);
      if (playerArray != null) {
        parsePlayerList(playerArray);
      }
    }

    if (streams.has(VDN_MY_PUB_LIST)) {
      JSONArray pubArray = streams.optJSONArray(VDN_MY_PUB_LIST);
      if (pubArray != null && pubArray.length() > 0) {
        try {
          JSONObject object = pubArray.getJSONObject(0);
          // Only the first my-pubs entry is used; a missing streamid gives null, not an empty
          // string.
          publishStreamId = object.optString(VDB_STREAM_ID, null);
        } catch (JSONException e) {
          Logging.e(TAG, "my-pubs error: " + e.getMessage());
        }
      }
    }

    if (streams.has(VDN_SUB_LIST)) {
      JSONArray subArray = streams.optJSONArray(VDN_SUB_LIST);
      if (subArray != null) {
        parseSubscribeList(subArray);
      }
    }

    if (streams.has(VDN_STUN_SERVER_ADDR)) {
      RtcCore.addIceServer(streams.optString(VDN_STUN_SERVER_ADDR));
    }

    // Keeps the current code when auth-res carries none.
    reconnectToken = streams.optInt(VDB_RECONNECT_CODE, reconnectToken);

    // Passes joinTime, set in connectRoom just before the socket connect.
    QosManager.getInstance().reportAuthError(0, "", joinTime, accessToken);
  }

  private void handleControlResponse(JSONObject controlMsg) {
    // A reply without a command is reported as 20101; only kickplayer is acted on and other
    // commands are ignored.
    String command = controlMsg.optString("command");
    if (command.isEmpty()) {
      Logging.e(TAG, "Error message: " + controlMsg);
      if (callback != null) {
        callback.onError(20101, "unknown signal message!");
      }
    } else {
      if (command.equals(VDS_CONTROL_KICK)) {
        String playerId = controlMsg.optString(VDB_PLAYER_ID);
        Logging.i(TAG, "kick out user: " + playerId + ", done");
        if (callback != null) {
          callback.onUserKickedOut(playerId);
        }

        QosManager.getInstance().reportRemoteUserEvent(playerId, kickStartTime);
      }
    }
  }

  // Process a received message.
  private void processMessage(String message) {
    // Parse message.
    int equalPos = message.indexOf("=");
    // Splits at the first "=", so any "=" inside the JSON body stays in the body. A position of 0
    // (empty type) or -1 (no "=") is rejected. Example: pub-res={"streamid":"s1"} gives type
    // pub-res and body {"streamid":"s1"}.
    if (equalPos <= 0) {
      Logging.e(TAG, "vdn msg is error!");
      return;
    }
    String type = message.substring(0, equalPos);
    String body = message.substring(equalPos + 1);

    if (!type.equals(VDN_PING)) {
      Logging.d(TAG, "WSS->C: msg type = " + type);
    }

    try {
      JSONObject json = new JSONObject(body);

      // Fields shared by many message types are read once up front; missing ones come back as
      // empty strings from optString.
      String streamId = json.optString(VDB_STREAM_ID);
      String connId = json.optString(VDB_CONN_ID);
      String playerId = json.optString(VDB_PLAYER_ID);

      // Any message type with a nonzero "code" is handled here as an error and never reaches the
      // switch; code 0 falls through to normal handling.
      if (json.has(VDB_DISCONNECT_CODE)) {
        int code = json.optInt(VDB_DISCONNECT_CODE);
        String error = json.optString(VDB_DISCONNECT_ERROR);

        if (code != 0) {
          Logging.i(TAG, "error code = " + code + ", msg: " + error);
          cancelSignalTimeout();

          if (code == VDE_INTERNAL_EXCEPTION || code == VDE_KICKED_BY_SERVER) {
            // On the next close this decides whether to rejoin with a fresh access token (kicked)
            // or with the old one.
            forceRejoin = (code == VDE_KICKED_BY_SERVER);
            reconnectToken = 0;
            publishStreamId = null;

            // Leaves state CLOSED, which isActive treats as active, so a close reported afterwards
            // schedules a rejoin.
            disconnectRoom();  // Force disconnect on error code 10004 or 10012.
          } else {
            // Any other code is final: LEAVE stops automatic rejoin on close.
            state = ConnectionState.LEAVE;

            if (type.equals(VDN_SUB_RES)) {
              // Undoes the subscribed flag set by sendSubscribe so the stream can be subscribed
              // again.
              setStreamSubscribed(streamId, false);
            }

            if (callback != null) {
              callback.onError(code, error);
            }
          }
          return;
        }
      }

      switch (type) {
        case VDN_AUTH_RES:
          cancelSignalTimeout();
          // Lists are filled before AUTHORIZED and onRoomJoined so the callback already sees them.
          handleJoinResponse(json);

          state = ConnectionState.AUTHORIZED;
          // authorize() is called only here, on auth-res; outgoing messages after this use send.
          socketChannel.authorize();
          callback.onRoomJoined();
          break;
        case VDN_PUB_RES:
          cancelSignalTimeout();

          publishStreamId = streamId;
          if (streamId != null) {
            callback.onPublished(streamId);
          }

          QosManager.getInstance().reportPublish(streamId, publishStartTime, System.currentTimeMillis(), publishAudio, publishVideo);
          break;
        case VDN_UNPUB_RES:
          QosManager.getInstance().reportUnpublish(publishStreamId, unpublishStartTime);
          break;
        case VDN_SUB_RES:
          cancelSignalTimeout();

          // Stores the server's connection id so later SDP, candidate and unsubscribe messages for
          // this stream carry it.
          setStreamConnId(streamId, connId);
          setStreamSubscribed(streamId, true);

          if (streamId != null && connId != null) {
            callback.onSubscribed(streamId, connId);
          }

          QosManager.getInstance().reportSubscribe(getPlayerIdByStream(streamId), streamId, connId, subscribeStartTime, System.currentTimeMillis());
          break;
        case VDN_UNSUB_RES:
          QosManager.getInstance().reportSubscribeDone(streamId, connId, getPlayerIdByStream(streamId), unsubscribeStartTime);
          break;
        case VDN_WEBRTC_ANSWER:{
          SessionDescription sdp = new SessionDescription(
              SessionDescription.Type.fromCanonicalForm("answer"),
              json.getString(VDB_SDP));
          callback.onRemoteSessionDescription(streamId, connId, sdp);
          break;
        }
        case VDN_WEBRTC_CANDIDATE: {
          JSONObject candidateJson = new JSONObject(json.getString(VDB_CANDIDATE));
          callback.onRemoteIceCandidate(streamId, connId, candidateFromJson(candidateJson));
          break;
        }
        case VDN_WEBRTC_ICESTATE:
          // Requires the streamid, connid and connected keys; otherwise the message is logged and
          // ignored.
          if (json.has(VDB_STREAM_ID) && json.has(VDB_CONN_ID) && json.has("connected")) {
            boolean connected = json.optBoolean("connected", true);

            // The local published stream is reported under the local user id; a remote stream
            // under its user, and only if that stream is known.
            if (streamId.equals(publishStreamId)) {
              callback.onConnectionStateChanged(userId, streamId, connId, connected);
            } else {
              PeerInfo info = getStream(streamId);
              if (info != null && info.userId != null) {
                // The subscribed flag is cleared whatever the connected value is.
                info.subscribed = false;
                callback.onConnectionStateChanged(info.userId, streamId, connId, connected);
              }
            }
          } else {
            Logging.e(TAG, "webrtc-icestate signal does not match the rules that have been agreed!");
          }
          break;
        case VDN_ON_ADD_STREAM: {
          // Missing flags default to enabled, as in parseStreamList.
          boolean audioEnabled = json.optBoolean(VDB_AUDIO_ENABLED, true);
          boolean videoEnabled = json.optBoolean(VDB_VIDEO_ENABLED, true);

          addOrUpdateStream(streamId, playerId, audioEnabled, videoEnabled);

          if (callback != null) {
            callback.onRemotePublished(playerId, streamId, audioEnabled, videoEnabled);
          }
        }
        break;
        case VDN_ON_REMOVE_STREAM:
          removeStream(streamId);
          if (callback != null) {
            callback.onRemoteUnpublished(playerId);
          }
          break;
        case VDN_ON_PLAYER_IN:
          if (callback != null) {
            callback.onUserJoined(playerId);
          }
          break;
        case VDN_ON_PLAYER_OUT:
          // Removes that player's first stream; with none, the lookup gives null and nothing is
          // removed. playerIds is not updated.
          removeStream(getStreamIdByUser(playerId));
          if (callback != null) {
            callback.onUserLeft(playerId);
          }
          break;
        case VDN_MEDIA_STATE_CHANGED: {
          boolean muteAudio = json.optBoolean(VDB_AUDIO_MUTED);
          boolean muteVideo = json.optBoolean(VDB_VIDEO_MUTED);

          setStreamMuted(streamId, muteAudio, muteVideo);

          if (callback != null) {
            callback.onMediaStateChanged(playerId, muteAudio, muteVideo);
          }
        }
        break;
        case VDN_PING:
          sendPong();
          break;
        case VDN_CONTROL_RES:
          // Cancels the kick timeout before handling the reply.
          cancelSignalTimeout();
          handleControlResponse(json);
          break;
        default:
          Logging.i(TAG, "unknown msg type: " + type);
          break;
      }
    } catch (JSONException e) {
      Logging.e(TAG, "processMessage error: " + e.getMessage());
    }
  }

  //send timeout task
  private class SignalTimeoutTask implements Runnable {
    private String signalType;
    private String streamId;

    public void setSignal(String signal, String stream) {
      signalType = signal;
      streamId = stream;
    }

    @Override
    public void run() {
      // Only reports while connecting or authorized; after leave, close, error or a pending rejoin
      // it stays silent.
      if (state == ConnectionState.NEW || state == ConnectionState.AUTHORIZED) {
        // A timed-out subscribe clears the flag so the stream can be subscribed again.
        if (signalType.equals(RoomManager.VDN_SUB) && !TextUtils.isEmpty(streamId)) {
          setStreamSubscribed(streamId, false);
        }

        if (callback != null) {
          callback.onError(20102, "signal: " + signalType + " timeout");
        }
      }
    }
  }

  private SignalTimeoutTask timeoutTask;

  /**
   * Posts the task SIGNAL_TIMEOUT_MS later on the handler; it runs unless a reply, close or error
   * cancels it first. Example: sub sent at time t with no sub-res by t+8000 gives onError(20102,
   * "signal: sub timeout").
   */
  private synchronized void startSignalTimeout(String signalType, String streamId) {
    if (timeoutTask == null) {
      timeoutTask = new SignalTimeoutTask();
    }
    timeoutTask.setSignal(signalType, streamId);
    handler.postDelayed(timeoutTask, SIGNAL_TIMEOUT_MS);
  }

  private synchronized void cancelSignalTimeout() {
    // Nothing to cancel before the first request has started a timeout.
    if (timeoutTask == null)
      return;

    handler.removeCallbacks(timeoutTask);
  }

  @Override
  public void onWebSocketMessage(final String message) {
    // Processing is posted so it runs on the handler thread in order with other work; messages
    // arriving in any other channel state are logged and dropped.
    if (socketChannel.getState() == WebSocketChannel.ConnectionState.CONNECTED
        || socketChannel.getState() == WebSocketChannel.ConnectionState.AUTHORIZED) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          processMessage(message);
        }
      });
    } else {
      Logging.e(TAG, "Got WebSocket message in non authorized state.");
    }
  }

  @Override
  public void onWebSocketOpen() {
    // The socket opening triggers authentication with the access token, the user id as player data
    // and the current reconnect code.
    sendAuth(accessToken, userId, reconnectToken);
  }

  @Override
  public void onWebSocketClosed(int code, String reason) {
    cancelSignalTimeout();

    // Only unexpected closes rejoin: after leaveRoom or a final error code the state is LEAVE, and
    // during a pending rejoin it is REJOIN.
    if (isActive()) {
      // Cleared so a rejoin learns the id again from my-pubs or a new pub-res.
      publishStreamId = null;

      // WebSocket connection was closed, try to rejoin the room.
      scheduleRejoin(forceRejoin);
    }
  }

  @Override
  public void onWebSocketError(String description) {
    cancelSignalTimeout();
    // Reports 20100 and sets ERROR, which still counts as active, so a close reported afterwards
    // schedules a rejoin.
    reportError("WebSocket error: " + description);
  }
}
