/*
 * Runs a Robolectric test that drives QNRTCManager through one whole room session and prints every
 * callback it gets. Before init it registers a front camera with ShadowCamera so that capture can
 * find one. It then joins with the roomToken system property, publishes once onJoinedRoom arrives
 * and subscribes to each user reported by onRemotePublished. After the chosen time it leaves and
 * destroys the manager. The main looper is advanced by hand in runFor, so callbacks posted to the
 * main thread only run while runFor is looping.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNRTCManager;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRemoteSurfaceView;
import com.qiniu.droid.rtc.QNRemoteVideoCallback;
import com.qiniu.droid.rtc.QNRoomEventListener;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNStatisticsReport;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.VideoRenderer;

/**
 * The library as an app uses it: join a room with -DroomToken, publish once joined, subscribe to
 * every user that publishes, print every callback, leave after -Dseconds. Robolectric is its host.
 * Frame and audio callbacks are printed on their first call for each user. TLS is the JDK's, as in
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RoomExample implements QNRoomEventListener {

    /**
     * The one manager for the whole run; this object is its listener, so every room event comes
     * back through the methods below.
     */
    private final QNRTCManager manager = new QNRTCManager();
    /**
     * Keys already printed by printOnce; it is only touched inside the synchronized printOnce.
     */
    private final Set<String> printedOnce = new HashSet<>();
    private Context context;

    @Test
    public void run() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        // Index 0 is registered as a front camera because QNRTCSetting's default facing is FRONT.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // init must come first: it creates the media engine that setLocalWindow and startCapture
        // call into.
        manager.init(context, new QNRTCSetting(), this);
        manager.setLocalWindow(new QNLocalSurfaceView(context));
        // If the engine is not yet initialized this only records the request; the manager starts
        // the preview when the engine reports ready.
        manager.startCapture();
        // Set before joining because the manager reads the audio callback when a remote stream is
        // added; streams added earlier would get no audio sink.
        manager.setRemoteAudioCallback(new QNRemoteAudioCallback() {
            @Override
            public void onData(String userId, ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
                printOnce("remote audio data " + userId, ": " + size + " bytes, " + sampleRate + " Hz, " + numberOfChannels + " channels");
            }
        });
        // A period of 3000 ms lies inside the documented range of 1000..10000 ms.
        manager.setStatisticsInfoEnabled(true, 3000);
        manager.joinRoom(System.getProperty("roomToken"));
        // With no seconds property this is 30 * 1000 = 30000 ms, which is 3000 steps of 10 ms in
        // runFor.
        runFor(Long.getLong("seconds", 30) * 1000);
        // destroy calls leaveRoom again, but that second call returns at once because the room
        // state is already IDLE.
        manager.leaveRoom();
        manager.destroy();
        // Gives callbacks posted during leave and destroy time to run on the main looper, for
        // example the IDLE state change and the stream-removed events.
        runFor(1000);
    }

    /** Keeps Robolectric's clock moving with real time, so delayed work of every thread runs. */
    private static void runFor(long ms) throws InterruptedException {
        // Sleeps 10 ms of real time and then advances the main looper 10 ms per step. The count
        // rounds up, so ms = 15 gives steps at i = 0 and i = 10, which is 20 ms.
        for (long i = 0; i < ms; i += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    private synchronized void printOnce(String key, String rest) {
        // add returns false for a key already in the set. Keys include the user id, so each user's
        // first audio buffer and first frame are printed once each.
        if (printedOnce.add(key)) {
            print(key + rest);
        }
    }

    @Override
    public void onJoinedRoom() {
        print("joined room");
        // publish needs the RoomManager that joinRoom created, so it is called only from this join
        // callback.
        manager.publish();
    }

    @Override
    public void onLocalPublished() {
        print("local published");
    }

    @Override
    public void onRemotePublished(String userId, boolean hasAudio, boolean hasVideo) {
        print("remote published " + userId + " audio=" + hasAudio + " video=" + hasVideo);
        // Also runs for streams that were already in the room at join time, because the manager
        // replays them as onRemotePublished right after onJoinedRoom.
        manager.subscribe(userId);
    }

    @Override
    public QNRemoteSurfaceView onRemoteStreamAdded(final String userId, boolean hasAudio, boolean hasVideo, boolean isScreen, boolean isAudioOnly) {
        print("remote stream added " + userId + " audio=" + hasAudio + " video=" + hasVideo + " audioOnly=" + isAudioOnly);
        // Returning a view makes the manager attach a renderer to it; returning null would leave
        // the stream undrawn.
        QNRemoteSurfaceView view = new QNRemoteSurfaceView(context);
        view.setRemoteVideoCallback(new QNRemoteVideoCallback() {
            @Override
            public void onSurfaceCreated() {
                print("surface created " + userId);
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                print("surface changed " + userId + " " + width + "x" + height);
            }

            @Override
            public void onSurfaceDestroyed() {
                print("surface destroyed " + userId);
            }

            @Override
            public void onRenderingFrame(VideoRenderer.I420Frame frame) {
                // Frames come on every render, so only the first frame per user is printed, with
                // its size.
                printOnce("rendering frames " + userId, ": " + frame.width + "x" + frame.height);
            }
        });
        return view;
    }

    @Override
    public void onRemoteStreamRemoved(String userId) {
        print("remote stream removed " + userId);
    }

    @Override
    public void onRemoteUserJoined(String userId) {
        print("remote user joined " + userId);
    }

    @Override
    public void onRemoteUserLeaved(String userId) {
        print("remote user left " + userId);
    }

    @Override
    public void onRemoteUnpublished(String userId) {
        print("remote unpublished " + userId);
    }

    @Override
    public void onRemoteMute(String userId, boolean isAudioMuted, boolean isVideoMuted) {
        print("remote mute " + userId + " audio=" + isAudioMuted + " video=" + isVideoMuted);
    }

    @Override
    public void onSubscribed(String userId) {
        print("subscribed " + userId);
    }

    @Override
    public void onStateChanged(QNRoomState state) {
        print("state " + state);
    }

    @Override
    public void onError(int code, String description) {
        print("error " + code + ": " + description);
    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport report) {
        print("statistics " + report);
    }

    @Override
    public void onUserKickedOut(String userId) {
        print("kicked out " + userId);
    }
}
