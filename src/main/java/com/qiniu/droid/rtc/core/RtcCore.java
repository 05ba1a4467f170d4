/*
 * Sets up a WebRTC peer connection factory, per-peer sessions and local media capture, and runs
 * most of the work on one background handler thread. The initialize task creates the factory and
 * then the PeerConnectionManager and MediaManagerCore that share it, and it notifies the listener
 * when done. The connect, startPreview and release tasks go onto the same thread, so they run in
 * the order they were posted and after initialization. Camera, mute, renderer, answer, candidate
 * and removal calls go straight to the managers on the caller's thread and need initialize to have
 * finished. The ICE server list is static and shared by all instances.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.renderer.video.ToggleableVideoSink;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class RtcCore {

    private static final String TAG = "RTCCore";
    /**
     * Static, so it is shared by every instance; it keeps factory creation and teardown from
     * overlapping, because PeerConnectionFactory initialization and the tracer are process-wide.
     */
    private static Object lock = new Object();
    private Context context;
    private EglBase.Context eglContext;
    private ToggleableVideoSink renderer;
    private QNRTCSetting setting;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Never assigned in this class, so the factory is always built with null options.
     */
    private PeerConnectionFactory.Options factoryOptions = null;
    private PeerConnectionManager connectionManager;
    private MediaManagerCore mediaEngine;
    private PeerListener listener;
    private boolean initialized = false;
    private QNLocalSurfaceView localView;
    /**
     * Static, and every constructor replaces it with an empty list, so only servers added after
     * the latest RtcCore was built are passed to sessions created later.
     */
    private static LinkedList<PeerConnection.IceServer> iceServers;
    private Handler handler;

    public RtcCore(Context context, QNRTCSetting setting, ToggleableVideoSink renderer, PeerListener listener) {
        this.context = context;
        this.renderer = renderer;
        this.listener = listener;
        this.setting = setting;
        iceServers = new LinkedList<>();

        // This thread runs the posted tasks one at a time; release quits its looper.
        HandlerThread thread = new HandlerThread("RTCCore");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    /**
     * The synchronized block only covers posting the task, so this returns before setup finishes;
     * listener.onInitialized signals completion.
     */
    public synchronized void initialize(final EglBase.Context eglContext) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                RtcCore.this.eglContext = eglContext;

                createPeerConnectionFactory(context);

                connectionManager = new PeerConnectionManager(setting, peerConnectionFactory);
                mediaEngine = new MediaManagerCore(context, setting, peerConnectionFactory);
                // Passes on a view stored before mediaEngine existed, because setLocalView
                // forwards only when mediaEngine is non-null.
                setLocalView(localView);

                initialized = true;
                listener.onInitialized();
                Logging.i(TAG, "RTCCore initialized!");
            }
        });
    }

    /**
     * A null id returns null. A known id returns its existing session, without adding the local
     * stream to it again.
     */
    public PeerSession createConnection(String connectionId, boolean offerLocalStream, boolean audioEnabled, boolean videoEnabled) {
        if (connectionId == null) {
            Logging.e(TAG, "error: connection id is null!");
            return null;
        }

        // Constraints are reset only while no local stream exists. For example, a first call with
        // offerLocalStream true and videoEnabled false creates the stream, so a later call with
        // videoEnabled true keeps the audio-only constraints.
        if (mediaEngine.getLocalStream() == null) {
            mediaEngine.initConstraints(audioEnabled, videoEnabled);
        }

        if (offerLocalStream) {
            createLocalMedia();
        }

        PeerSession connection = connectionManager.getConnection(connectionId);
        if (connection == null) {
            // A new session gets the shared listener, and it gets the single local stream when
            // offering.
            connection = connectionManager.createPeerConnection(iceServers, mediaEngine.getSdpConstraints(), connectionId);
            connection.setListener(listener);
            if (offerLocalStream) {
                connection.addLocalStream(mediaEngine.getLocalStream());
            }
        }

        return connection;
    }

    /**
     * Matches on the user id set by ConnectTask, not on the connection id, and returns the first
     * match. It returns null before initialization, when there is no match, or when userId is
     * null, since equals(null) is false.
     */
    public PeerSession getConnection(String userId) {
        if (connectionManager == null) {
            return null;
        }
        PeerSession connection = null;
        Collection<PeerSession> connections = connectionManager.getConnections();
        if (connections != null) {
            Iterator<PeerSession> iterator = connections.iterator();
            while (iterator.hasNext()) {
                PeerSession session = iterator.next();
                if (session != null && session.getUserId() != null && session.getUserId().equals(userId)) {
                    connection = session;
                    break;
                }
            }
        }
        return connection;
    }

    public boolean hasConnection(String userId) {
        return getConnection(userId) != null;
    }

    /**
     * 启动连接操作
     *
     * @param userId     用户id
     * @param connectId  连接Id
     * @param needCamera 是否需要摄像头采集视频
     */
    public void connect(String userId, String connectId, boolean needCamera, boolean audioEnabled, boolean videoEnabled) {
        // needCamera becomes offerLocalStream, which decides whether the local stream is created
        // and attached.
        handler.post(new ConnectTask(userId, connectId, needCamera, audioEnabled, videoEnabled));
    }

    private class ConnectTask implements Runnable {
        private String connectionId;
        private String userId;
        private boolean offerLocalStream;
        private boolean audioEnabled;
        private boolean videoEnabled;

        private ConnectTask(String userId, String connectionId, boolean offerLocalStream, boolean audioEnabled, boolean videoEnabled) {
            this.connectionId = connectionId;
            this.userId = userId;
            this.offerLocalStream = offerLocalStream;
            this.audioEnabled = audioEnabled;
            this.videoEnabled = videoEnabled;
        }

        @Override
        public void run() {
            // Runs on the handler thread. It tags the session with userId so getConnection can
            // find it, then makes an offer using the same audio and video flags.
            PeerSession connection = createConnection(connectionId, offerLocalStream, audioEnabled, videoEnabled);
            if (connection != null) {
                connection.setUserId(userId);
                connection.createOffer(mediaEngine.createOfferConstraints(audioEnabled, videoEnabled));
            }
        }
    }

    public void setAnswer(SessionDescription sdp, String connectId) {
        // The lookup uses the connection id. When no session matches, onError receives a null
        // session.
        PeerSession connection = connectionManager.getConnection(connectId);
        if (connection != null) {
            connection.setRemoteDescription(sdp);
        } else {
            listener.onError("processAnswer: Connection for id " + connectId + " cannot be found!", connection);
        }
    }

    public void addIceCandidate(IceCandidate candidate, String connectId) {
        // Candidates for an unknown connection id are dropped without any report.
        PeerSession connection = connectionManager.getConnection(connectId);
        if (connection != null) {
            connection.addIceCandidate(candidate);
        }
    }

    /**
     * True means the task was posted, not that capture started. It returns false until the
     * initialize task has run, even if initialize was already called.
     */
    public boolean startPreview() {
        boolean ret = false;
        if (null != mediaEngine) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startPreviewOnThread();
                }
            });
            ret = true;
        }
        return ret;
    }

    public void setRenderer(VideoRenderer.Callbacks renderer, MediaStream stream) {
        mediaEngine.attachRemoteRenderer(renderer, stream);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        mediaEngine.switchCamera(callback);
    }

    public boolean turnLightOn() {
        return mediaEngine.turnLightOn();
    }

    public boolean turnLightOff() {
        return mediaEngine.turnLightOff();
    }

    public void manualFocus(float touchX, float touchY, int viewWidth, int viewHeight) {
        mediaEngine.manualFocus(touchX, touchY, viewWidth, viewHeight);
    }

    public void setMirror(boolean mirror) {
        mediaEngine.setMirror(mirror);
    }

    public void muteVideo(boolean mute) {
        mediaEngine.muteVideo(mute);
    }

    public void muteAudio(boolean mute) {
        mediaEngine.muteAudio(mute);
    }

    public synchronized void removeConnection(String connectionId) {
        // Unknown ids are ignored; only an existing session is closed.
        PeerSession connection = connectionManager.getConnection(connectionId);

        if (connection == null) {
            return;
        }
        connectionManager.closeConnection(connectionId);
    }

    public synchronized void release() {
        // Posted behind any pending tasks, and the shared lock keeps it from overlapping a factory
        // creation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Logging.i(TAG, "RTCCore closing...");

                    // Quitting first drops any tasks still queued after this one, while this task
                    // runs to the end. Managers are closed before the factory they use is
                    // disposed.
                    handler.getLooper().quit();

                    connectionManager.closeAll();
                    mediaEngine.release();
                    peerConnectionFactory.dispose();
                    connectionManager = null;
                    mediaEngine = null;
                    peerConnectionFactory = null;

                    // Stops the process-wide tracer for all instances.
                    PeerConnectionFactory.stopInternalTracingCapture();
                    PeerConnectionFactory.shutdownInternalTracer();

                    Logging.i(TAG, "RTCCore closed");
                }
            }
        });
    }

    private boolean startPreviewOnThread() {
        boolean ret = false;
        if (null != mediaEngine) {
            // Video is set up with the EGL context and preview renderer before capture starts.
            mediaEngine.initVideo(eglContext, renderer);
            mediaEngine.startCaptureAsync();
            ret = true;
        }
        return ret;
    }

    private boolean createLocalMedia() {
        boolean ret = false;
        // Creates the local stream at most once; returns true only when this call created it.
        if (null != mediaEngine && mediaEngine.getLocalStream() == null) {
            mediaEngine.createLocalStream();
            ret = true;
        }
        return ret;
    }

    /**
     * 设置本地预览窗口
     *
     * @param localView
     */
    public void setLocalView(QNLocalSurfaceView localView) {
        // Stored even before initialization, so the initialize task can apply it later.
        this.localView = localView;
        if (mediaEngine != null) {
            mediaEngine.setLocalSurfaceView(localView);
        }
    }


    public static void addIceServer(String url) {
        // Appends to the shared static list, so duplicates are kept.
        iceServers.add(new PeerConnection.IceServer(url));
    }

    private void createPeerConnectionFactory(Context context) {
        synchronized (lock) {
            Logging.i(TAG, "Peer connection factory creating...");

            // Field trials are joined as "Name/Value/" pairs in one string.
            String fieldTrials = "";

            fieldTrials += "VideoFrameEmit/Enabled/";
            fieldTrials += "WebRTC-Video-MaintainResolutionDegradation/Enabled/";

            // These static audio settings apply to the whole process and are set before the
            // factory is initialized. The factory must be initialized before it is constructed.
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
            WebRtcAudioTrack.setSpeakerMute(false);

            // 初始化
            PeerConnectionFactory.initialize(PeerConnectionFactory
                    .InitializationOptions
                    .builder(context)
                    .setEnableInternalTracer(false)
                    .setFieldTrials(fieldTrials)
                    .setEnableVideoHwAcceleration(setting.isHWCodecEnabled())
                    .createInitializationOptions());

            // 创建 PeerConnection Factory
            peerConnectionFactory = new PeerConnectionFactory(factoryOptions);

            Logging.i(TAG, "Peer connection factory created.");
        }
    }
}
