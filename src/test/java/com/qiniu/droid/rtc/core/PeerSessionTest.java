/*
 * Exercises PeerSession as the observer and user of a PeerConnection: it creates the offer, takes
 * the answer, rewrites SDP on the way, and passes ICE state, remote streams and statistics to a
 * PeerListener. The listener here only records what the tests wait for, in latches and atomic
 * references, because the callbacks arrive on other threads than the test thread. The first two
 * cases drive a whole offer, answer and candidate exchange and then poll for statistics. The third
 * checks that PeerConnectionManager replaces and closes sessions by user id.
 */
package com.qiniu.droid.rtc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNStatisticsReport;

import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class PeerSessionTest {
    /**
     * Answer with opus on payload 111 and video on 96 (VP8) then 98 (H264), both sections
     * sendonly. Lines are joined with CRLF and end with one, as SDP requires; line() splits on the
     * same separator. Its framesize 320-240 and framerate 15 match the width, height and frame
     * rate the statistics check waits for.
     */
    private static final String ANSWER = String.join("\r\n",
            "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:audio", "a=sendonly",
            "a=rtpmap:111 opus/48000/2", "a=msid:remote ra0",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 98", "c=IN IP4 0.0.0.0", "a=mid:video", "a=sendonly",
            "a=rtpmap:96 VP8/90000", "a=rtpmap:98 H264/90000", "a=msid:remote rv0",
            "a=framesize:98 320-240", "a=framerate:15") + "\r\n";

    /**
     * Each latch is counted down once by the listener. JUnit makes a new instance for every test
     * method, so they never need resetting.
     */
    private final CountDownLatch localSdp = new CountDownLatch(1);
    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch remoteStream = new CountDownLatch(1);
    /**
     * Latest local description and latest statistics report, written on callback threads and read
     * by the test thread.
     */
    private final AtomicReference<SessionDescription> local = new AtomicReference<>();
    private final AtomicReference<QNStatisticsReport> stats = new AtomicReference<>();

    private final PeerListener listener = new PeerListener() {
        @Override public void onInitialized() { }
        @Override public void onLocalDescription(SessionDescription sdp, PeerSession sess) {
            local.set(sdp);
            localSdp.countDown();
        }
        @Override public void onLocalCandidate(IceCandidate candidate, PeerSession sess) { }
        @Override public void onCandidatesRemoved(IceCandidate[] candidates, PeerSession sess) { }
        @Override public void onIceStateChanged(PeerConnection.IceConnectionState state, PeerSession sess) {
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                connected.countDown();
            }
        }
        @Override public void onRemoteStreamAdded(MediaStream stream, PeerSession sess) { remoteStream.countDown(); }
        @Override public void onRemoteStreamRemoved(MediaStream stream, PeerSession sess) { }
        @Override public void onError(String err, PeerSession sess) { }
        // Only the newest report is kept, so every wait checks the most recent figures.
        @Override public void onStatistics(QNStatisticsReport rpt, PeerSession sess) { stats.set(rpt); }
    };

    /**
     * Polls for up to ten seconds of real time. Each round sleeps 50 ms and also advances the
     * paused main Looper by 50 ms, so work on other threads and work posted with a delay to the
     * main thread both move on. After the deadline it makes one last check and returns that
     * result.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    /**
     * Returns the first SDP line that starts with the prefix, or null if none does.
     */
    private static String line(String sdp, String start) {
        for (String l : sdp.split("\r\n")) {
            if (l.startsWith(start)) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void sdpEditsAndStatisticsThroughAConnection() throws InterruptedException {
        // Bitrates are given in kbps. Video 700 shows up as x-google-start-bitrate=700, and audio
        // 48 as maxaveragebitrate=48000 (48 × 1000), in the remote description.
        QNRTCSetting setting = new QNRTCSetting().setVideoBitrate(700).setAudioBitrate(48);
        PeerSession session = new PeerSession("conn", setting);
        // The session is passed in as the connection's observer, and setPeerConnection then gives
        // it the connection it observes.
        PeerConnection pc = new PeerConnectionFactory(null).createPeerConnection(
                new PeerConnection.RTCConfiguration(new LinkedList<>()), new MediaConstraints(), session);
        session.setPeerConnection(pc);
        session.setListener(listener);
        MediaConstraints offer = new MediaConstraints();
        offer.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offer.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        try {
            session.createOffer(offer);
            assertTrue(localSdp.await(5, TimeUnit.SECONDS));
            // The offer lists payload 98 ahead of 96 in its video line.
            assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 98 96", line(local.get().description, "m=video"));

            session.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, ANSWER));
            // Applying the remote description completes asynchronously, so poll until the
            // connection holds it.
            assertTrue(waitFor(() -> pc.getRemoteDescription() != null));
            String remote = pc.getRemoteDescription().description;
            // The answer listed 96 98, yet the description the connection holds lists 98 96 and
            // carries added fmtp lines. So PeerSession reorders and extends the answer before
            // setting it.
            assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 98 96", line(remote, "m=video"));
            assertEquals("a=fmtp:98 x-google-start-bitrate=700", line(remote, "a=fmtp:98"));
            assertEquals("a=fmtp:111 maxaveragebitrate=48000", line(remote, "a=fmtp:111"));

            session.configureStatistics(true, 1000);
            // One loopback host candidate is all the connection gets before it is expected to
            // report ICE CONNECTED.
            session.addIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            assertTrue(connected.await(5, TimeUnit.SECONDS));
            assertTrue(remoteStream.await(5, TimeUnit.SECONDS));
            // A report passes only with non-zero video and audio bitrate, a 320x240 size, and a
            // frame rate within one of 15.
            boolean got = waitFor(() -> {
                QNStatisticsReport r = stats.get();
                return r != null && r.videoBitrate > 0 && r.audioBitrate > 0 && r.width == 320
                        && r.height == 240 && Math.abs(r.frameRate - 15) <= 1;
            });
            // The failure message carries the last report, to show what was measured.
            assertTrue("last report: " + stats.get(), got);
        } finally {
            session.close();
        }
    }

    @Test
    public void bitrateFallsToZeroWhileTheSentAudioPauses() throws InterruptedException {
        PeerConnectionFactory factory = new PeerConnectionFactory(null);
        PeerSession session = new PeerSession("conn", new QNRTCSetting());
        PeerConnection pc = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new LinkedList<>()), new MediaConstraints(), session);
        session.setPeerConnection(pc);
        session.setListener(listener);
        // A local stream with one audio track, so there is sent audio to measure.
        MediaStream local = factory.createLocalMediaStream("local");
        local.addTrack(factory.createAudioTrack("a0", factory.createAudioSource(new MediaConstraints())));
        session.addLocalStream(local);
        try {
            session.createOffer(new MediaConstraints());
            assertTrue(localSdp.await(5, TimeUnit.SECONDS));
            session.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER,
                    ANSWER.replaceFirst("a=sendonly", "a=recvonly")));
            session.addIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            session.configureStatistics(true, 1000);
            // First wait until sent audio is counted at all.
            assertTrue(waitFor(() -> stats.get() != null && stats.get().audioBitrate > 0));
            // After the track is disabled, a later report must show audio bitrate 0, not the last
            // non-zero value.
            local.audioTracks.get(0).setEnabled(false);
            assertTrue("last report: " + stats.get(), waitFor(() -> stats.get().audioBitrate == 0));
        } finally {
            session.close();
        }
    }

    @Test
    public void aReplacedConnectionIsClosedAndClosingAnUnknownOneIsHarmless() {
        // A second createPeerConnection for the same user id clears the first session's private
        // peerConnection field, read here by reflection. The second closeConnection finds no
        // connection for the user and must not throw.
        PeerConnectionManager manager = new PeerConnectionManager(new QNRTCSetting(), new PeerConnectionFactory(null));
        PeerSession first = manager.createPeerConnection(new LinkedList<>(), new MediaConstraints(), "user");
        manager.createPeerConnection(new LinkedList<>(), new MediaConstraints(), "user");
        assertNull(ReflectionHelpers.getField(first, "peerConnection"));
        manager.closeConnection("user");
        manager.closeConnection("user");
    }
}
