/*
 * Joins signaling to media. App calls such as joinRoom, publish and subscribe go to a RoomManager,
 * whose events then open, feed and close RtcCore connections, and RtcCore's local descriptions and
 * candidates go back out through that same RoomManager. The publication's connection is keyed by
 * its bare stream id and each subscription's by "<streamId>-<connId>"; connectionId chooses
 * between the two for incoming SDP and ICE. init must run first because it creates rtcCore, and
 * joinRoom must come before publish, subscribe, mute and the merge calls because it creates
 * roomManager. Each listener call is posted through mainHandler, so the app sees them in the order
 * this class posts them.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.PeerInfo;
import com.qiniu.droid.rtc.core.PeerListener;
import com.qiniu.droid.rtc.core.PeerSession;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.qos.QosManager;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;
import com.qiniu.droid.rtc.renderer.audio.RemoteAudioSink;
import com.qiniu.droid.rtc.renderer.video.DelegatingRenderer;
import com.qiniu.droid.rtc.renderer.video.FirstFrameListener;
import com.qiniu.droid.rtc.renderer.video.ToggleableVideoSink;
import com.qiniu.droid.rtc.room.PeerEvents;
import com.qiniu.droid.rtc.room.RoomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * 七牛实时音视频工作房间的入口类。It joins the signaling (RoomManager) to the media sessions
 * (RtcCore): RoomManager calls it as PeerEvents, RtcCore and PeerSession call it as PeerListener.
 * Every QNRoomEventListener callback is made on the main thread.
 */
public class QNRTCManager implements PeerEvents, PeerListener {
    private static final String TAG = "QNRTCManager";

    private Context context;
    private QNRTCSetting setting;
    private QNRoomEventListener listener;
    /**
     * Every listener call is posted here, so callbacks reach the app in the order they were
     * posted, whatever thread raised them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to RtcCore in init before any view exists; setLocalWindow points it at the preview
     * view later.
     */
    private final ToggleableVideoSink localVideoSink = new ToggleableVideoSink();
    private RtcCore rtcCore;
    /**
     * Written by joinRoom on the caller's thread and read from RoomManager and RtcCore callbacks
     * on their own threads.
     */
    private volatile RoomManager roomManager;
    private volatile QNRoomState roomState;
    private RTCAudioManager audioManager;
    private QNRemoteAudioCallback remoteAudioCallback;
    /**
     * coreInitialized and captureRequested are only touched in the synchronized startCapture and
     * onInitialized. Capture therefore starts whether startCapture runs before or after the engine
     * reports ready.
     */
    private boolean coreInitialized = false;
    private boolean captureRequested = false;
    /**
     * Set in onPublished and cleared in closePublication; connectionId and
     * onConnectionStateChanged compare stream ids against it.
     */
    private volatile String publishStreamId;
    // Subscribed user id to its connection id, "<streamId>-<connId>".
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private boolean audioMuted = false;
    private boolean videoMuted = false;
    /**
     * Kept so that sessions created after setStatisticsInfoEnabled get the same setting in
     * onLocalDescription.
     */
    private volatile boolean statsEnabled = false;
    private volatile int statsPeriod;
    /**
     * Start times for QoS reports. subscribeTime is a single field, so it holds the time of the
     * most recent subscribe call only.
     */
    private long publishTime;
    private long subscribeTime;

    /**
     * 初始化。The media engine starts on its own thread; onStateChanged(IDLE) follows.
     */
    public void init(Context context, QNRTCSetting setting, QNRoomEventListener listener) {
        this.context = context;
        this.setting = setting;
        this.listener = listener;
        QosManager.getInstance().init(context);
        // RtcCore gets this object as its PeerListener; initialize finishes asynchronously, and
        // onInitialized signals that it is done.
        rtcCore = new RtcCore(context, setting, localVideoSink, this);
        rtcCore.initialize(null);
        setRoomState(QNRoomState.IDLE);
    }

    public void setLocalWindow(QNLocalSurfaceView localView) {
        localVideoSink.setTarget(localView);
        // Both the sink that carries captured frames and the engine itself are given the same
        // view.
        rtcCore.setLocalView(localView);
    }

    /**
     * 开始采集。Capture starts once the media engine is initialized.
     */
    public synchronized void startCapture() {
        if (coreInitialized) {
            rtcCore.startPreview();
        } else {
            captureRequested = true;
        }
    }

    public void joinRoom(String roomToken) {
        // A fresh RoomManager is made for each join because leaveRoom leaves the old one unusable.
        roomManager = new RoomManager(this);
        // The CONNECTING state change is posted before any event the join can produce, so the app
        // sees it first.
        setRoomState(QNRoomState.CONNECTING);
        roomManager.joinRoom(roomToken);
        // The audio manager is created and started on the main thread, which is also where
        // leaveRoom stops it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                audioManager = RTCAudioManager.create(context);
                audioManager.start();
            }
        });
    }

    public void publish() {
        // Read later in onConnectionStateChanged to report how long publishing took.
        publishTime = System.currentTimeMillis();
        roomManager.publish(setting.isAudioEnabled(), setting.isVideoEnabled());
    }

    public void unpublish() {
        roomManager.unpublish();
        // The local connection is closed at once instead of waiting for a signaling event.
        closePublication();
    }

    public void subscribe(String userId) {
        subscribeTime = System.currentTimeMillis();
        roomManager.subscribe(userId);
    }

    public void unsubscribe(String userId) {
        roomManager.unsubscribe(userId);
        // closeSubscription also posts onRemoteStreamRemoved when the user had a subscription.
        closeSubscription(userId);
    }

    public void muteLocalAudio(boolean mute) {
        audioMuted = mute;
        rtcCore.muteAudio(mute);
        // updateTrackState takes both flags, so the other flag is sent with its last stored value.
        roomManager.updateTrackState(roomManager.getUserId(), audioMuted, videoMuted);
        QosManager.getInstance().reportMuteAudio(mute);
    }

    public void muteLocalVideo(boolean mute) {
        videoMuted = mute;
        rtcCore.muteVideo(mute);
        roomManager.updateTrackState(roomManager.getUserId(), audioMuted, videoMuted);
        QosManager.getInstance().reportMuteVideo(mute);
    }

    public void kickOutUser(String userId) {
        roomManager.kickOutUser(userId);
    }

    public void setMergeStreamLayout(String userId, int x, int y, int z, int width, int height, boolean visible) {
        roomManager.setMergeOption(userId, x, y, z, width, height, visible);
    }

    public void stopMergeStream() {
        roomManager.stopMerge();
    }

    public void switchCamera(QNCameraSwitchResultCallback callback) {
        rtcCore.switchCamera(callback);
    }

    public boolean turnLightOn() {
        return rtcCore.turnLightOn();
    }

    public boolean turnLightOff() {
        return rtcCore.turnLightOff();
    }

    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        rtcCore.manualFocus(x, y, viewWidth, viewHeight);
    }

    public void setMirror(boolean mirror) {
        rtcCore.setMirror(mirror);
    }

    /**
     * 开启或关闭统计。The period, in ms, must be within 1000..10000 (see PeerSession).
     */
    public void setStatisticsInfoEnabled(boolean enabled, int periodMs) {
        statsEnabled = enabled;
        statsPeriod = periodMs;
        // Sessions are looked up by user id: each subscribed user plus this client's own id. For
        // example, subscriptions to two users give three lookups, and users with no session are
        // skipped.
        List<String> userIds = new ArrayList<>(subscriptions.keySet());
        if (roomManager != null) {
            userIds.add(roomManager.getUserId());
        }
        for (String userId : userIds) {
            PeerSession session = rtcCore.getConnection(userId);
            if (session != null) {
                session.configureStatistics(enabled, periodMs);
            }
        }
        // The sampling period is only reported to QoS when statistics are being turned on.
        if (enabled) {
            QosManager.getInstance().reportSamplingPeriod(periodMs);
        }
    }

    public void setRemoteAudioCallback(QNRemoteAudioCallback callback) {
        remoteAudioCallback = callback;
    }

    public List<String> getUserList() {
        // Returns a copy that the caller may change; before any join it returns an empty list.
        return roomManager != null ? new ArrayList<>(roomManager.getParticipantIds()) : new ArrayList<String>();
    }

    /**
     * 离开房间。The RoomManager is spent afterwards (its later calls are dropped); the next join
     * makes a new one.
     */
    public void leaveRoom() {
        // Leaving before any join, or leaving twice, does nothing. destroy relies on this when it
        // calls leaveRoom after an earlier leave.
        if (roomManager == null || roomState == QNRoomState.IDLE) {
            return;
        }
        roomManager.leaveRoom();
        closePublication();
        // Iterates over a snapshot of the keys because closeSubscription removes entries from the
        // map.
        for (String userId : new ArrayList<>(subscriptions.keySet())) {
            closeSubscription(userId);
        }
        // The stop runs on the main thread, after the earlier posted task in joinRoom that created
        // the audio manager.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
        QosManager.getInstance().saveFeatures();
        // IDLE is set last, so any later leaveRoom call returns early at the guard.
        setRoomState(QNRoomState.IDLE);
    }

    public void destroy() {
        leaveRoom();
        // Release comes after leaveRoom because leaving still uses rtcCore to remove connections.
        rtcCore.release();
    }

    private void closePublication() {
        // After the first call clears the id, a second call does nothing.
        if (publishStreamId != null) {
            rtcCore.removeConnection(publishStreamId);
            publishStreamId = null;
        }
    }

    private void closeSubscription(final String userId) {
        // remove returns null for a user with no subscription, so unknown or already-closed users
        // cause no connection removal and no callback.
        String connectionId = subscriptions.remove(userId);
        if (connectionId != null) {
            rtcCore.removeConnection(connectionId);
            notifyRemoteStreamRemoved(userId);
        }
    }

    /**
     * roomState is written before the post, so the guard in leaveRoom sees the new state at once,
     * before the app is told.
     */
    private void setRoomState(final QNRoomState state) {
        roomState = state;
        QosManager.getInstance().updateRoomState(state.ordinal());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(state);
            }
        });
    }

    /**
     * Example: with publishStreamId "s1", ("s1", "c9") maps to "s1" and ("s2", "c9") maps to
     * "s2-c9", the same keys that onPublished and onSubscribed used.
     */
    private String connectionId(String streamId, String connId) {
        return streamId.equals(publishStreamId) ? streamId : streamId + "-" + connId;
    }

    // PeerEvents, called on the RoomManager's thread.

    @Override
    public void onRoomJoined() {
        setRoomState(QNRoomState.CONNECTED);
        // The stream list is copied on this thread. The post replays one onRemotePublished per
        // stream already in the room, and only after onJoinedRoom.
        final List<PeerInfo> streams = new ArrayList<>(roomManager.getStreams());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onJoinedRoom();
                for (PeerInfo info : streams) {
                    listener.onRemotePublished(info.userId, info.audioEnabled, info.videoEnabled);
                }
            }
        });
    }

    @Override
    public void onRoomLeft() {
        // The state becomes RECONNECTING rather than IDLE, so a later leaveRoom still passes its
        // guard and cleans up.
        setRoomState(QNRoomState.RECONNECTING);
    }

    @Override
    public void onPublished(String streamId) {
        publishStreamId = streamId;
        // The publishing connection is keyed by the bare stream id, which is what connectionId
        // returns for this stream.
        rtcCore.connect(roomManager.getUserId(), streamId, true, false, false);
    }

    @Override
    public void onSubscribed(String streamId, String connId) {
        PeerInfo info = roomManager.getStream(streamId);
        // A subscription to a stream the RoomManager does not know is logged and dropped, with no
        // map entry and no connection.
        if (info == null || info.userId == null) {
            Logging.e(TAG, "subscribed stream is not in the room: " + streamId);
            return;
        }
        // Stores the same "<streamId>-<connId>" key that connectionId builds, so later SDP and ICE
        // reach this connection. A second subscription for the same user replaces the stored key.
        subscriptions.put(info.userId, streamId + "-" + connId);
        rtcCore.connect(info.userId, streamId + "-" + connId, false, info.audioEnabled, info.videoEnabled);
    }

    @Override
    public void onRemotePublished(final String userId, String streamId, final boolean hasAudio, final boolean hasVideo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemotePublished(userId, hasAudio, hasVideo);
            }
        });
    }

    @Override
    public void onRemoteSessionDescription(String streamId, String connId, SessionDescription sdp) {
        // The answer is routed by connectionId to either the publication or a subscription.
        rtcCore.setAnswer(sdp, connectionId(streamId, connId));
    }

    @Override
    public void onRemoteIceCandidate(String streamId, String connId, IceCandidate candidate) {
        rtcCore.addIceCandidate(candidate, connectionId(streamId, connId));
    }

    @Override
    public void onConnectionStateChanged(final String userId, String streamId, String connId, boolean connected) {
        // Only transitions to connected are reported; disconnects are ignored here.
        if (!connected) {
            return;
        }
        // Comparing with publishStreamId decides whether this connection is the local publication
        // or a subscription.
        if (streamId.equals(publishStreamId)) {
            // The publish report spans from the publish() call to this connected moment.
            QosManager.getInstance().reportPublishSettings(streamId, 1, publishTime, System.currentTimeMillis(), setting);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocalPublished();
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSubscribed(userId);
                }
            });
        }
    }

    @Override
    public void onUserJoined(final String userId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteUserJoined(userId);
            }
        });
    }

    @Override
    public void onUserLeft(final String userId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteUserLeaved(userId);
            }
        });
    }

    @Override
    public void onRemoteUnpublished(final String userId) {
        // Closing the subscription first means its onRemoteStreamRemoved is posted before
        // onRemoteUnpublished.
        closeSubscription(userId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteUnpublished(userId);
            }
        });
    }

    @Override
    public void onMediaStateChanged(final String userId, final boolean audioMuted, final boolean videoMuted) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteMute(userId, audioMuted, videoMuted);
            }
        });
    }

    @Override
    public void onUserKickedOut(final String userId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserKickedOut(userId);
            }
        });
    }

    @Override
    public void onError(final int code, final String reason) {
        // QoS gets the error at once on this thread; the listener gets it later on the main
        // thread.
        QosManager.getInstance().reportError(code, reason);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, reason);
            }
        });
    }

    // PeerListener, called on the RtcCore's and the PeerSessions' threads.

    @Override
    public synchronized void onInitialized() {
        // This pairs with startCapture under the same lock, so a capture request made before
        // initialization starts here.
        coreInitialized = true;
        if (captureRequested) {
            rtcCore.startPreview();
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sdp, PeerSession sess) {
        // Sessions created after statistics were enabled get the stored period here, before their
        // description is sent.
        if (statsEnabled) {
            sess.configureStatistics(true, statsPeriod);
        }
        // The description goes to signaling under the session's user id.
        roomManager.sendSessionDescription(sess.getUserId(), sdp);
    }

    @Override
    public void onLocalCandidate(IceCandidate candidate, PeerSession sess) {
        roomManager.sendIceCandidate(sess.getUserId(), candidate);
    }

    @Override
    public void onCandidatesRemoved(IceCandidate[] candidates, PeerSession sess) {
    }

    @Override
    public void onIceStateChanged(PeerConnection.IceConnectionState state, PeerSession sess) {
    }

    @Override
    public void onRemoteStreamAdded(final MediaStream stream, final PeerSession sess) {
        final String userId = sess.getUserId();
        // The flags come from the track lists. isAudioOnly is hasAudio && !hasVideo, and isScreen
        // is passed as false.
        final boolean hasAudio = !stream.audioTracks.isEmpty();
        final boolean hasVideo = !stream.videoTracks.isEmpty();
        // Taken on the session's thread before the post; it is later passed to the first-play
        // report.
        final long iceGotTime = System.currentTimeMillis();
        if (remoteAudioCallback != null && hasAudio) {
            // A sink is attached only when a callback is set at this moment and the stream has
            // audio, and only to the first audio track.
            stream.audioTracks.get(0).addSink(new RemoteAudioSink(userId, remoteAudioCallback));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                QNRemoteSurfaceView view = listener.onRemoteStreamAdded(userId, hasAudio, hasVideo, false, hasAudio && !hasVideo);
                if (view == null) {
                    // A null view means no renderer is attached, so the stream is not drawn.
                    return;
                }
                DelegatingRenderer renderer = new DelegatingRenderer();
                renderer.setTarget(view);
                renderer.setListener(new FirstFrameListener() {
                    @Override
                    public void onFirstFrame() {
                        // The session id is split on "-": "s2-c9" gives stream "s2" and connection
                        // "c9", while a bare "s1" gives connection "".
                        String[] ids = sess.getId().split("-");
                        QosManager.getInstance().reportFirstPlay(userId, ids[0], ids.length > 1 ? ids[1] : "", 1, subscribeTime, iceGotTime);
                    }
                });
                rtcCore.setRenderer(renderer, stream);
            }
        });
    }

    @Override
    public void onRemoteStreamRemoved(MediaStream stream, PeerSession sess) {
        // Removal is reported by user id, the same form closeSubscription uses.
        notifyRemoteStreamRemoved(sess.getUserId());
    }

    private void notifyRemoteStreamRemoved(final String userId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteStreamRemoved(userId);
            }
        });
    }

    @Override
    public void onError(String err, PeerSession sess) {
        // Peer connection errors are only logged; they are not passed to the listener.
        Logging.e(TAG, "peer connection error: " + err);
    }

    @Override
    public void onStatistics(final QNStatisticsReport rpt, PeerSession sess) {
        // QoS receives every sample, but the listener only receives samples from sessions that
        // have statistics enabled.
        QosManager.getInstance().reportStatistics(rpt, sess, roomManager.getUserId());
        if (sess.isStatsEnabled()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatisticsUpdated(rpt);
                }
            });
        }
    }
}
