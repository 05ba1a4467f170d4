/*
 * Robolectric tests that drive QNRTCManager the way an app would, against an in-process RoomServer
 * started once for the class. Each test creates User objects; every User owns a manager whose
 * listener callbacks append string events to a list. The test then blocks in waitUntil, which
 * sleeps in real time and advances the main looper in 20 ms steps until a condition holds. The
 * room is named after the test method, so the server's shared message and metrics records are
 * filtered per test. Manager internals are reached by reflection, and tearDown destroys every user
 * that was created.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.qiniu.droid.rtc.core.PeerSession;
import com.qiniu.droid.rtc.qos.QosManager;
import com.qiniu.droid.rtc.util.RTCUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;

import roomserver.RoomServer;

/**
 * The jobs, run through the manager as an app runs it, against the room server replacement
 * in-process. Each test has a room of its own. The server's TLS is the JDK's, which fails to
 * start beside Robolectric's Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QNRTCManagerTest {

    /**
     * Gives the running method's name, which room() uses as the room id, so each test's room and
     * signaling records are its own.
     */
    @Rule
    public TestName testName = new TestName();

    private Context context;
    /**
     * Each User constructor adds itself here, and tearDown destroys everything in the list. A test
     * that destroys a user itself removes it first, so the user is not destroyed twice.
     */
    private final List<User> users = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Started once for the class, so its recorded signaling messages and metrics posts build
        // up across tests; lookups therefore filter by room or count against a baseline.
        RoomServer.start();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric has no cameras unless they are registered: id 0 is the front camera and id 1
        // the back. cameraControls relies on this when the switch reports front:false.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // The server is shared, so any metrics status or unanswered request type left by an
        // earlier test is reset here; null means every request is answered.
        RoomServer.setMetricsStatus(200);
        RoomServer.leaveUnanswered(null);
    }

    @After
    public void tearDown() {
        for (User user : users) {
            user.manager.destroy();
        }
        // Gives destroy work posted to the main looper and to other threads time to run before the
        // next test.
        idle(300);
    }

    @Test
    public void initStartsCoreAndQosInIdleState() {
        User alice = new User("alice");
        // The IDLE state is reported by init alone, before any join.
        alice.await("state:IDLE");
        waitUntil(() -> logged("RTCCore initialized!"));
        // Asserted without waiting, so the QoS recovery log must already be written once the
        // core's init log has appeared.
        assertTrue(logged("recover data: "));
    }

    @Test
    public void capturedFramesReachTheLocalView() {
        User alice = new User("alice");
        alice.capture();
        // Waiting for more than 3 frames rather than 1 shows that capture keeps running.
        waitUntil(() -> alice.localFrames.get() > 3);
    }

    @Test
    public void joinGivesStatesAndStreamsAlreadyInTheRoom() {
        User alice = new User("alice").capture().join();
        alice.manager.publish();
        alice.await("localPublished");
        User bob = new User("bob").join();
        // An exact, ordered list: a stream already in the room is reported once as
        // remotePublished, and there is no userJoined for alice, who was there before bob joined.
        assertEquals(List.of("state:IDLE", "state:CONNECTING", "state:CONNECTED", "joined", "remotePublished:alice:true:true"),
                bob.events);
    }

    @Test
    public void remoteUsersJoinAndLeave() {
        User alice = new User("alice").join();
        User bob = new User("bob").join();
        alice.await("userJoined:bob");
        // The list includes the local user, in the order the users joined.
        assertEquals(List.of("alice", "bob"), bob.manager.getUserList());
        bob.manager.leaveRoom();
        alice.await("userLeaved:bob");
    }

    @Test
    public void publishReachesTheOthers() {
        User bob = new User("bob").join();
        User alice = new User("alice").capture().join();
        alice.manager.publish();
        alice.await("localPublished");
        bob.await("remotePublished:alice:true:true");
    }

    @Test
    public void audioOnlyPublishReachesTheOthers() {
        User bob = new User("bob").join();
        // With video disabled there is no capture, so the published stream reaches bob with
        // hasVideo false.
        User alice = new User("alice", new QNRTCSetting().setVideoEnabled(false)).join();
        alice.manager.publish();
        alice.await("localPublished");
        bob.await("remotePublished:alice:true:false");
    }

    @Test
    public void publishWithoutALocalViewSendsTheCapturedVideo() {
        User alice = new User("alice");
        // Capture starts without setLocalWindow, so the test shows that video reaches the peer
        // connection with no local view.
        alice.manager.startCapture();
        alice.join().manager.publish();
        alice.await("localPublished");
        // Reflection path manager.rtcCore.connectionManager.connections; the one publishing
        // connection is the first value.
        Map<String, PeerSession> connections = field(alice.manager, "rtcCore", "connectionManager", "connections");
        PeerConnection pc = field(connections.values().iterator().next(), "peerConnection");
        List<String> videoBytesSent = new CopyOnWriteArrayList<>();
        waitUntil(() -> {
            // getStats answers asynchronously; its callback appends to a thread-safe list and the
            // condition below reads whatever has arrived, so polling goes on until some video
            // bytesSent is not "0".
            pc.getStats(reports -> {
                for (StatsReport report : reports) {
                    Map<String, String> values = RTCUtils.statsToMap(report);
                    if ("video".equals(values.get("mediaType")) && values.containsKey("bytesSent")) {
                        videoBytesSent.add(values.get("bytesSent"));
                    }
                }
            }, null);
            return videoBytesSent.stream().anyMatch(bytes -> !bytes.equals("0"));
        });
    }

    @Test
    public void subscribeGivesTheRemoteViewItsFrames() {
        User bob = publishingPair();
        bob.manager.subscribe("alice");
        bob.await("streamAdded:alice");
        bob.await("subscribed:alice");
        waitUntil(() -> bob.remoteFrames.get() > 3);
        // Expected order of view callbacks: surface created, then changed, then the first frame,
        // whose size is the only one recorded.
        assertEquals("surfaceCreated", bob.viewEvents.get(0));
        assertTrue(bob.viewEvents.get(1).startsWith("surfaceChanged"));
        assertEquals("frame:640x480", bob.viewEvents.get(2));
    }

    @Test
    public void unsubscribeRemovesTheStream() {
        User bob = subscribedPair();
        bob.manager.unsubscribe("alice");
        bob.await("streamRemoved:alice");
        // The server must have received an "unsub" signaling message from bob in this room.
        waitUntil(() -> sent("bob", "unsub"));
    }

    @Test
    public void unpublishReachesTheOthers() {
        User bob = publishingPair();
        // users.get(0) is alice, the first User created in publishingPair.
        users.get(0).manager.unpublish();
        bob.await("unpublished:alice");
    }

    @Test
    public void muteDisablesTheLocalTrackAndReachesTheOthers() {
        User bob = publishingPair();
        User alice = users.get(0);
        alice.manager.muteLocalAudio(true);
        // Mute events carry both flags, so after audio and then video are muted both read true.
        bob.await("mute:alice:true:false");
        alice.manager.muteLocalVideo(true);
        bob.await("mute:alice:true:true");
        // Checks that the local tracks themselves are disabled, not only that the other side was
        // told.
        MediaStream local = field(alice.manager, "rtcCore", "mediaEngine", "localStream");
        waitUntil(() -> !local.audioTracks.get(0).enabled() && !local.videoTracks.get(0).enabled());
    }

    @Test
    public void kickOutUser() {
        User alice = new User("alice").join();
        User bob = new User("bob").join();
        alice.manager.kickOutUser("bob");
        alice.await("kicked:bob");
        // Bob, the kicked user, must get an error with a code other than 0, while alice sees both
        // the kick and bob leaving.
        waitUntil(() -> bob.events.stream().anyMatch(e -> e.startsWith("error:") && !e.equals("error:0")));
        alice.await("userLeaved:bob");
    }

    @Test
    public void mergeLayoutAndStopMergeReachTheServer() {
        User alice = new User("alice").capture().join();
        alice.manager.publish();
        alice.await("localPublished");
        alice.manager.setMergeStreamLayout("alice", 0, 0, 1, 320, 240, true);
        alice.manager.stopMergeStream();
        waitUntil(() -> sent("alice", "set-merge-opt") && sent("alice", "stop-merge"));
        // The w and h in the set-merge-opt message must be the 320 and 240 passed to
        // setMergeStreamLayout.
        JSONObject merge = message("alice", "set-merge-opt").json();
        assertEquals(320, merge.optInt("w"));
        assertEquals(240, merge.optInt("h"));
    }

    @Test
    public void cameraControls() {
        User alice = new User("alice").capture();
        // The switch is attempted only after the first frame, so the camera is open by then.
        waitUntil(() -> alice.localFrames.get() > 0);
        List<String> switched = new CopyOnWriteArrayList<>();
        alice.manager.switchCamera(new QNCameraSwitchResultCallback() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                switched.add("front:" + isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorMessage) {
                switched.add("error:" + errorMessage);
            }
        });
        waitUntil(() -> switched.contains("front:false"));
        assertTrue(alice.manager.turnLightOn());
        // Reflection into the capturer's Camera; Robolectric's shadow keeps the parameters set on
        // it, so flash mode and focus areas can be read back.
        Camera camera = field(alice.manager, "rtcCore", "mediaEngine", "capturer", "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(alice.manager.turnLightOff());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        alice.manager.manualFocus(10, 10, 100, 100);
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        alice.manager.setMirror(true);
        assertTrue(field(alice.manager, "rtcCore", "mediaEngine", "capturer", "mirror"));
    }

    @Test
    public void statisticsComeFromWhatFlowed() {
        User bob = publishingPair();
        // Statistics are turned on with interval 1000 before subscribing, so reports cover the
        // subscribed stream.
        bob.manager.setStatisticsInfoEnabled(true, 1000);
        bob.manager.subscribe("alice");
        // Waits for a report in which both bitrates are positive, then inspects the most recent
        // report.
        waitUntil(() -> bob.stats.stream().anyMatch(r -> r.videoBitrate > 0 && r.audioBitrate > 0));
        QNStatisticsReport report = bob.stats.get(bob.stats.size() - 1);
        assertEquals("alice", report.userId);
        assertEquals(640, report.width);
        assertEquals(480, report.height);
        // Accepts 18 to 22 fps around the expected 20, since frame pacing follows real-time
        // sleeps.
        assertTrue(Math.abs(report.frameRate - 20) <= 2);
    }

    @Test
    public void remoteAudioReachesTheCallback() {
        User bob = publishingPair();
        List<String> audio = new CopyOnWriteArrayList<>();
        bob.manager.setRemoteAudioCallback(new QNRemoteAudioCallback() {
            @Override
            public void onData(String userId, ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
                audio.add(userId + ":" + size + ":" + bitsPerSample + ":" + sampleRate + ":" + numberOfChannels);
            }
        });
        bob.manager.subscribe("alice");
        waitUntil(() -> audio.size() > 3);
        // 1920 bytes at 16 bits, 48000 Hz and 2 channels is 480 samples × 2 channels × 2 bytes, a
        // 10 ms chunk.
        assertEquals("alice:1920:16:48000:2", audio.get(0));
    }

    @Test
    public void droppedSocketReconnects() {
        User alice = new User("alice").join();
        // Returns true only when the server found alice's connection in this room and dropped it.
        assertTrue(RoomServer.dropPlayer(room(), "alice"));
        alice.await("state:RECONNECTING");
        // Compares lastIndexOf with indexOf so that only a CONNECTED after RECONNECTING counts,
        // not the one from the join.
        waitUntil(() -> alice.events.lastIndexOf("state:CONNECTED") > alice.events.indexOf("state:RECONNECTING"));
    }

    @Test
    public void unansweredRequestTimesOut() {
        User alice = new User("alice").capture().join();
        // The server stops answering "pub", so the 20102 error has to come from the client's own
        // request timeout.
        RoomServer.leaveUnanswered("pub");
        alice.manager.publish();
        alice.await("error:20102");
    }

    @Test
    public void leaveRoom() {
        User alice = new User("alice").join();
        User bob = new User("bob").join();
        // A baseline count, because leave reports from earlier tests stay on the shared server.
        int leavesBefore = leaveReports();
        bob.manager.leaveRoom();
        alice.await("userLeaved:bob");
        // Waits for the second IDLE: the first came from init, the second from leaving.
        bob.await("state:IDLE", 2);
        flushUntil(() -> leaveReports() > leavesBefore);
    }

    @Test
    public void qosReportsAreUploadedOrKeptForTheNextStart() throws JSONException {
        File cache = new File(context.getFilesDir(), "qn_qos.log");
        File features = new File(context.getFilesDir(), "qn_feature.log");
        // With metrics answered by 500 the upload fails, so the leave report must stay in the
        // cache file.
        RoomServer.setMetricsStatus(500);
        User alice = new User("alice").capture().join();
        alice.manager.muteLocalAudio(true);
        alice.manager.leaveRoom();
        flushUntil(() -> read(cache).contains("\"leave_reason_code\":0"));
        assertTrue(read(features).contains("mute_audio"));
        List<String> kept = new ArrayList<>();
        for (String line : read(cache).split("\n")) {
            // Each cache line is reparsed and printed again by org.json, so it compares in the
            // same form as the posted bodies below.
            kept.add(new JSONObject(line).toString());
        }

        RoomServer.setMetricsStatus(200);
        // A later user's join and leave with uploads answering 200 must post every kept line and
        // then remove the cache file.
        new User("carol").join().manager.leaveRoom();
        flushUntil(() -> !cache.exists() && RoomServer.metricsPosts().stream().map(post -> post.body.toString())
                .collect(Collectors.toList()).containsAll(kept));
    }

    @Test
    public void tasksAreUploaded() {
        User bob = publishingPair();
        bob.manager.setStatisticsInfoEnabled(true, 1000);
        bob.manager.subscribe("alice");
        waitUntil(() -> bob.stats.size() > 0);
        bob.manager.leaveRoom();
        // Task reports go to /v1/rtctask, and the first item must name bob as local_user_id.
        flushUntil(() -> RoomServer.metricsPosts().stream().anyMatch(p -> p.path.equals("/v1/rtctask")
                && p.body.optJSONArray("items").optJSONObject(0).optString("local_user_id").equals("bob")));
    }

    @Test
    public void destroyReleasesEverything() {
        User alice = new User("alice").capture().join();
        waitUntil(() -> alice.localFrames.get() > 0);
        alice.manager.destroy();
        // Removed so that tearDown does not call destroy on it a second time.
        users.remove(alice);
        alice.await("state:IDLE", 2);
        waitUntil(() -> logged("RTCCore closed"));
        int frames = alice.localFrames.get();
        idle(500);
        // Allows at most one more frame after close, for a frame already in flight.
        assertTrue(alice.localFrames.get() <= frames + 1);
    }

    @Test
    public void malformedRoomTokenGives20103() {
        User alice = new User("alice");
        alice.manager.joinRoom("no-colons");
        alice.await("error:20103");
    }

    @Test
    public void refusedAuthGives20107() {
        User alice = new User("alice");
        // A room name the server refuses for this token must surface as error 20107.
        alice.manager.joinRoom(RoomServer.roomToken("app", room() + "/x", "alice"));
        alice.await("error:20107");
    }

    @Test
    public void subscribingAUserWhoPublishesNothingSendsNoSub() {
        User alice = new User("alice").join();
        new User("bob").join();
        alice.manager.subscribe("bob");
        // set-merge-opt acts as a marker: the test treats a "sub" sent before it as already
        // recorded, so no "sub" at that point means none was sent.
        alice.manager.setMergeStreamLayout("alice", 0, 0, 0, 1, 1, false);
        waitUntil(() -> sent("alice", "set-merge-opt"));
        assertFalse(sent("alice", "sub"));
    }

    // Helpers

    /** Alice has published and Bob, in the room, has seen it. Returns Bob. */
    private User publishingPair() {
        User alice = new User("alice").capture().join();
        User bob = new User("bob").join();
        alice.manager.publish();
        alice.await("localPublished");
        bob.await("remotePublished:alice:true:true");
        return bob;
    }

    private User subscribedPair() {
        User bob = publishingPair();
        bob.manager.subscribe("alice");
        bob.await("subscribed:alice");
        return bob;
    }

    private String room() {
        return testName.getMethodName();
    }

    /**
     * Returns the first message that matches player and type in this test's room, or null if there
     * is none.
     */
    private RoomServer.Message message(String player, String type) {
        for (RoomServer.Message message : RoomServer.signalingMessages()) {
            if (message.room.equals(room()) && message.player.equals(player) && message.type.equals(type)) {
                return message;
            }
        }
        return null;
    }

    private boolean sent(String player, String type) {
        return message(player, type) != null;
    }

    /** Leave reports uploaded so far. */
    private static int leaveReports() {
        // Counts every item with a leave_reason_code across all posts the server ever received,
        // from any room.
        int count = 0;
        for (RoomServer.MetricsPost post : RoomServer.metricsPosts()) {
            JSONArray items = post.body.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                count += items.optJSONObject(i).has("leave_reason_code") ? 1 : 0;
            }
        }
        return count;
    }

    /** QosManager skips a flush while an upload runs, so a test flushes again until it sees the result. */
    private static void flushUntil(BooleanSupplier condition) {
        waitUntil(() -> {
            // The flush repeats on each poll, because a single flush can be skipped while an
            // upload is running.
            QosManager.getInstance().flushReports();
            return condition.getAsBoolean();
        });
    }

    private static String read(File file) {
        try {
            // A missing file reads as "", so contains checks on it are simply false.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean logged(String message) {
        // Matches on the start of each message that ShadowLog has kept since the test began.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message));
    }

    private static <T> T field(Object object, String... names) {
        for (String name : names) {
            // Follows a chain of private fields one after another; the cast below is unchecked, so
            // a wrong T fails only where the value is used.
            object = ReflectionHelpers.getField(object, name);
        }
        return (T) object;
    }

    /** Moves Robolectric's clock with real time, so every thread's delayed work runs. */
    private static void idle(long ms) {
        // Each 20 ms step sleeps in real time so other threads make progress, then moves the main
        // looper clock by the same amount; idle(300) runs 15 steps.
        for (long i = 0; i < ms; i += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Up to 750 steps of at least 20 ms each, about 15 s, then one last check before failing.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    /** One app: a manager with a listener that records what it is told. */
    private class User implements QNRoomEventListener, QNRemoteVideoCallback {
        final String userId;
        final QNRTCManager manager = new QNRTCManager();
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> viewEvents = new CopyOnWriteArrayList<>();
        final List<QNStatisticsReport> stats = new CopyOnWriteArrayList<>();
        final AtomicInteger localFrames = new AtomicInteger();
        final AtomicInteger remoteFrames = new AtomicInteger();

        User(String userId) {
            this(userId, new QNRTCSetting());
        }

        User(String userId, QNRTCSetting setting) {
            this.userId = userId;
            users.add(this);
            // The user is added to the list before init, so tearDown destroys its manager even if
            // a later step of the test fails.
            manager.init(context, setting, this);
        }

        User capture() {
            // A subclass that counts each local frame before the view handles it.
            manager.setLocalWindow(new QNLocalSurfaceView(context) {
                @Override
                public void onFrame(VideoFrame frame) {
                    localFrames.incrementAndGet();
                    super.onFrame(frame);
                }
            });
            manager.startCapture();
            return this;
        }

        User join() {
            manager.joinRoom(RoomServer.roomToken("app", room(), userId));
            // Blocks until onJoinedRoom has been called at least once.
            await("joined");
            return this;
        }

        void await(String event) {
            await(event, 1);
        }

        void await(String event, int times) {
            // Counts events equal to the given one, so await("state:IDLE", 2) waits for a second
            // IDLE.
            waitUntil(() -> events.stream().filter(event::equals).count() >= times);
        }

        @Override
        public void onJoinedRoom() {
            events.add("joined");
        }

        @Override
        public void onLocalPublished() {
            events.add("localPublished");
        }

        @Override
        public void onRemotePublished(String userId, boolean hasAudio, boolean hasVideo) {
            events.add("remotePublished:" + userId + ":" + hasAudio + ":" + hasVideo);
        }

        @Override
        public QNRemoteSurfaceView onRemoteStreamAdded(String userId, boolean hasAudio, boolean hasVideo, boolean isScreen, boolean isAudioOnly) {
            events.add("streamAdded:" + userId);
            // Each added stream gets a fresh remote view whose video callback is this User, which
            // feeds viewEvents and remoteFrames.
            QNRemoteSurfaceView view = new QNRemoteSurfaceView(context);
            view.setRemoteVideoCallback(this);
            return view;
        }

        @Override
        public void onRemoteStreamRemoved(String userId) {
            events.add("streamRemoved:" + userId);
        }

        @Override
        public void onRemoteUserJoined(String userId) {
            events.add("userJoined:" + userId);
        }

        @Override
        public void onRemoteUserLeaved(String userId) {
            events.add("userLeaved:" + userId);
        }

        @Override
        public void onRemoteUnpublished(String userId) {
            events.add("unpublished:" + userId);
        }

        @Override
        public void onRemoteMute(String userId, boolean isAudioMuted, boolean isVideoMuted) {
            events.add("mute:" + userId + ":" + isAudioMuted + ":" + isVideoMuted);
        }

        @Override
        public void onSubscribed(String userId) {
            events.add("subscribed:" + userId);
        }

        @Override
        public void onStateChanged(QNRoomState state) {
            // Fails if a state change arrives on any thread other than the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            events.add("state:" + state);
        }

        @Override
        public void onError(int code, String description) {
            events.add("error:" + code);
        }

        @Override
        public void onStatisticsUpdated(QNStatisticsReport report) {
            stats.add(report);
        }

        @Override
        public void onUserKickedOut(String userId) {
            events.add("kicked:" + userId);
        }

        @Override
        public void onSurfaceCreated() {
            viewEvents.add("surfaceCreated");
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            viewEvents.add("surfaceChanged:" + width + "x" + height);
        }

        @Override
        public void onSurfaceDestroyed() {
            viewEvents.add("surfaceDestroyed");
        }

        @Override
        public void onRenderingFrame(VideoRenderer.I420Frame frame) {
            // Counts every remote frame but records only the first frame's size.
            if (remoteFrames.incrementAndGet() == 1) {
                viewEvents.add("frame:" + frame.width + "x" + frame.height);
            }
        }
    }
}
