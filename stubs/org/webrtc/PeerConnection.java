// Part of the media-engine stand-in: one peer connection (SDP offer, loopback host candidate, remote media, counters).
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Observer and SdpObserver callbacks come on this connection's own thread ("PeerConnection"), in
 * call order; remote frames and PCM come on two more threads.
 */
public class PeerConnection {

    private static final String TAG = "PeerConnection";
    private static final Random random = new Random();

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return uri;
        }
    }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum KeyType { ECDSA }

    public enum IceTransportsType { ALL }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER }

    public enum IceConnectionState { CHECKING, CONNECTED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;
        public IceTransportsType iceTransportsType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** What one media section of the answer says. */
    private static class Section {
        String media;
        String direction = "sendrecv";
        String msidLabel;
        String msidTrack;
        String firstPayload;
        int channels = 1;
        int width = 640;
        int height = 480;
        int fps = 30;

        boolean sendsToUs() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }
    }

    /** Counters of one sending or receiving track, for getStats. */
    private static class TrackStats {
        final long ssrc = random.nextInt() & 0x7fffffffL;
        final boolean send;
        final boolean video;
        long bytes;
        long packets;
        int width;
        int height;
        final ArrayDeque<Long> frameTimesMs = new ArrayDeque<>();

        TrackStats(boolean send, boolean video) {
            this.send = send;
            this.video = video;
        }

        synchronized void count(int size, int frameWidth, int frameHeight) {
            bytes += size;
            packets++;
            if (video) {
                width = frameWidth;
                height = frameHeight;
                long now = System.currentTimeMillis();
                frameTimesMs.addLast(now);
                dropOldFrames(now);
            }
        }

        private void dropOldFrames(long now) {
            while (!frameTimesMs.isEmpty() && frameTimesMs.peekFirst() <= now - 1000) {
                frameTimesMs.removeFirst();
            }
        }

        synchronized StatsReport report(long now) {
            String dir = send ? "Sent" : "Received";
            List<StatsReport.Value> values = new ArrayList<>();
            values.add(new StatsReport.Value("ssrc", String.valueOf(ssrc)));
            values.add(new StatsReport.Value("mediaType", video ? "video" : "audio"));
            values.add(new StatsReport.Value(send ? "bytesSent" : "bytesReceived", String.valueOf(bytes)));
            values.add(new StatsReport.Value(send ? "packetsSent" : "packetsReceived", String.valueOf(packets)));
            // packetsLost is fixed at 0 here, and packets counts one per frame or audio buffer
            // rather than one per RTP packet as in the library.
            values.add(new StatsReport.Value("packetsLost", "0"));
            if (video) {
                dropOldFrames(now);
                values.add(new StatsReport.Value("googFrameRate" + dir, String.valueOf(frameTimesMs.size())));
                values.add(new StatsReport.Value("googFrameWidth" + dir, String.valueOf(width)));
                values.add(new StatsReport.Value("googFrameHeight" + dir, String.valueOf(height)));
            }
            return new StatsReport("ssrc_" + ssrc + (send ? "_send" : "_recv"), "ssrc", now,
                    values.toArray(new StatsReport.Value[0]));
        }
    }

    private final Observer observer;
    private final ExecutorService thread;
    private final CopyOnWriteArrayList<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    /** Keyed by track identity, in the order the tracks were added. */
    private final Map<MediaStreamTrack, TrackStats> stats = new LinkedHashMap<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private List<Section> remoteSections;
    private DatagramSocket socket;
    private int remoteCandidates = 0;
    private volatile boolean connected = false;
    private volatile boolean disposed = false;
    private volatile MediaStream remoteStream;
    private ScheduledExecutorService remoteVideoThread;
    private ScheduledExecutorService remoteAudioThread;
    private Integer minBitrate;
    private Integer currentBitrate;
    private Integer maxBitrate;

    /**
     * The configuration is only logged: unlike the library, ICE servers and the candidate, bundle,
     * RTCP-mux and transport policies have no effect here.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PeerConnection");
            t.setDaemon(true);
            return t;
        });
        Logging.d(TAG, "created, ice servers " + config.iceServers + ", " + config.bundlePolicy + ", "
                + config.rtcpMuxPolicy + ", " + config.tcpCandidatePolicy + ", " + config.iceTransportsType);
    }

    /** Runs task on this connection's thread unless disposed. */
    private void post(final Runnable task) {
        try {
            thread.execute(() -> {
                if (!disposed) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Logging.e(TAG, "task failed: " + e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Logging.w(TAG, "disposed, task dropped");
        }
    }

    /**
     * Only stores and logs the values, whereas the library applies them to the connection's send
     * bitrate.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        minBitrate = min;
        currentBitrate = current;
        maxBitrate = max;
        Logging.d(TAG, "bitrate min " + minBitrate + ", current " + currentBitrate + ", max " + maxBitrate);
        return true;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.addIfAbsent(stream);
        synchronized (stats) {
            for (AudioTrack track : stream.audioTracks) {
                stats.put(track, new TrackStats(true, false));
                track.senders.addIfAbsent(this);
            }
            for (VideoTrack track : stream.videoTracks) {
                stats.put(track, new TrackStats(true, true));
                track.senders.addIfAbsent(this);
            }
        }
        return true;
    }

    /** A local stream stops being sent; the remote stream stops receiving. */
    public void removeStream(MediaStream stream) {
        if (stream == remoteStream) {
            stopRemoteMedia();
        }
        localStreams.remove(stream);
        synchronized (stats) {
            for (MediaStreamTrack track : stream.audioTracks) {
                track.senders.remove(this);
                stats.remove(track);
            }
            for (MediaStreamTrack track : stream.videoTracks) {
                track.senders.remove(this);
                stats.remove(track);
            }
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        // Unlike the library, whose engine writes a full offer, writeOffer builds a minimal SDP
        // with no ICE credentials, fingerprints or SSRC lines.
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints))));
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (socket == null) {
                gatherCandidates();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            if (localDescription == null) {
                sdpObserver.onSetFailure("setRemoteDescription: no local offer was set");
                return;
            }
            remoteSections = readSections(sdp.description);
            remoteDescription = sdp;
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Takes "candidate:..." lines, before or after the answer. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        post(() -> {
            remoteCandidates++;
            maybeConnect();
        });
        return true;
    }

    /** Reports come on this connection's thread; track null means every track. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (disposed) {
            return false;
        }
        post(() -> {
            long now = System.currentTimeMillis();
            List<StatsReport> reports = new ArrayList<>();
            synchronized (stats) {
                for (Map.Entry<MediaStreamTrack, TrackStats> entry : stats.entrySet()) {
                    if (track == null || track == entry.getKey()) {
                        reports.add(entry.getValue().report(now));
                    }
                }
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    public void dispose() {
        disposed = true;
        stopRemoteMedia();
        for (MediaStream stream : localStreams) {
            removeStream(stream);
        }
        if (remoteStream != null) {
            remoteStream.dispose();
            remoteStream = null;
        }
        if (socket != null) {
            socket.close();
        }
        thread.shutdownNow();
        Logging.d(TAG, "disposed");
    }

    /** Called by a local video track, on its source's thread, for each frame it passes on. */
    void onVideoSent(VideoTrack track, VideoFrame frame) {
        VideoFrame.I420Buffer buffer = frame.getBuffer();
        if (connected && !disposed && buffer != null) {
            count(track, buffer.sizeInBytes(), buffer.getWidth(), buffer.getHeight());
        }
    }

    /** Called by a local audio track for each buffer it passes on. */
    void onAudioSent(AudioTrack track, int size) {
        if (connected && !disposed) {
            count(track, size, 0, 0);
        }
    }

    private void count(MediaStreamTrack track, int size, int width, int height) {
        TrackStats s;
        synchronized (stats) {
            s = stats.get(track);
        }
        if (s != null) {
            s.count(size, width, height);
        }
    }

    private static boolean offerToReceive(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue().equals("true");
                }
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : "recvonly";
    }

    private String writeOffer(MediaConstraints constraints) {
        boolean receiveAudio = offerToReceive(constraints, "OfferToReceiveAudio");
        boolean receiveVideo = offerToReceive(constraints, "OfferToReceiveVideo");
        MediaStream audioStream = null;
        MediaStream videoStream = null;
        for (MediaStream stream : localStreams) {
            if (audioStream == null && !stream.audioTracks.isEmpty()) {
                audioStream = stream;
            }
            if (videoStream == null && !stream.videoTracks.isEmpty()) {
                videoStream = stream;
            }
        }
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        if (audioStream != null || receiveAudio) {
            line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=mid:audio");
            line(sdp, "a=" + direction(audioStream != null, receiveAudio));
            line(sdp, "a=rtpmap:111 opus/48000/2");
            if (audioStream != null) {
                line(sdp, "a=msid:" + audioStream.label + " " + audioStream.audioTracks.getFirst().id());
            }
        }
        if (videoStream != null || receiveVideo) {
            line(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96 98");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=mid:video");
            line(sdp, "a=" + direction(videoStream != null, receiveVideo));
            line(sdp, "a=rtpmap:96 VP8/90000");
            line(sdp, "a=rtpmap:98 H264/90000");
            if (videoStream != null) {
                VideoTrack track = videoStream.videoTracks.getFirst();
                line(sdp, "a=msid:" + videoStream.label + " " + track.id());
                VideoSource source = track.getSource();
                if (source != null && source.getOutputWidth() > 0 && source.getOutputHeight() > 0) {
                    line(sdp, "a=framesize:98 " + source.getOutputWidth() + "-" + source.getOutputHeight());
                }
                if (source != null && source.getOutputFps() > 0) {
                    line(sdp, "a=framerate:" + source.getOutputFps());
                }
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /** Binds a UDP socket on 127.0.0.1 and reports it as the one host candidate. */
    private void gatherCandidates() {
        // Unlike the library, which gathers candidates on its network interfaces and through the
        // ICE servers, only one loopback UDP host candidate is reported, and only on the first
        // setLocalDescription, while socket is still null.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            socket = new DatagramSocket(0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
            String mid = "audio";
            for (String line : localDescription.description.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    mid = line.substring("a=mid:".length()).trim();
                    break;
                }
            }
            observer.onIceCandidate(new IceCandidate(mid, 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
        } catch (SocketException | UnknownHostException e) {
            Logging.e(TAG, "cannot bind a UDP socket on 127.0.0.1: " + e);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private static List<Section> readSections(String description) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String raw : description.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                section = new Section();
                String[] parts = line.substring(2).split(" ");
                section.media = parts[0];
                section.firstPayload = parts.length > 3 ? parts[3] : null;
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring("a=msid:".length()).split(" ");
                section.msidLabel = parts[0];
                section.msidTrack = parts.length > 1 ? parts[1] : null;
            } else if (line.startsWith("a=rtpmap:" + section.firstPayload + " ")) {
                String[] encoding = line.substring(line.indexOf(' ') + 1).split("/");
                section.channels = encoding.length > 2 ? parseInt(encoding[2], 1) : 1;
            } else if (line.startsWith("a=framesize:")) {
                String[] size = line.substring(line.indexOf(' ') + 1).split("-");
                if (size.length == 2) {
                    section.width = parseInt(size[0], section.width);
                    section.height = parseInt(size[1], section.height);
                }
            } else if (line.startsWith("a=framerate:")) {
                try {
                    section.fps = (int) Math.round(Double.parseDouble(line.substring("a=framerate:".length())));
                } catch (NumberFormatException e) {
                    Logging.w(TAG, "bad " + line);
                }
            }
        }
        return sections;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Connects once the answer is set and a remote candidate came; then receives what the answer sends. */
    private void maybeConnect() {
        // Unlike the library, no connectivity check runs: the connection counts as connected once
        // the answer is set and any remote candidate came, and the bound socket never sends or
        // reads.
        if (connected || remoteDescription == null || remoteCandidates == 0) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionReceivingChange(true);
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);

        Section audio = null;
        Section video = null;
        for (Section section : remoteSections) {
            if (section.sendsToUs() && section.media.equals("audio") && audio == null) {
                audio = section;
            } else if (section.sendsToUs() && section.media.equals("video") && video == null) {
                video = section;
            }
        }
        if (audio == null && video == null) {
            return;
        }
        Section first = audio != null ? audio : video;
        String label = first.msidLabel != null ? first.msidLabel : "remote";
        MediaStream stream = new MediaStream(label);
        synchronized (stats) {
            if (audio != null) {
                AudioTrack track = new AudioTrack(audio.msidTrack != null ? audio.msidTrack : label + "a0", null);
                stream.addTrack(track);
                stats.put(track, new TrackStats(false, false));
            }
            if (video != null) {
                VideoTrack track = new VideoTrack(video.msidTrack != null ? video.msidTrack : label + "v0", null);
                stream.addTrack(track);
                stats.put(track, new TrackStats(false, true));
            }
        }
        remoteStream = stream;
        observer.onAddStream(stream);
        startRemoteMedia(stream, audio, video);
    }

    private synchronized void startRemoteMedia(MediaStream stream, Section audio, Section video) {
        if (disposed) {
            return;
        }
        // Remote video is the synthetic gradient from Camera1Capturer.makePattern at the answer's
        // framesize and framerate, not decoded packets as in the library.
        if (video != null) {
            final VideoTrack track = stream.videoTracks.getFirst();
            final int width = video.width;
            final int height = video.height;
            final int[] frameIndex = {0};
            remoteVideoThread = PeerConnectionFactory.startMediaThread("RemoteVideo", 1000000L / Math.max(1, video.fps), () -> {
                VideoFrame frame = new VideoFrame(Camera1Capturer.makePattern(width, height, frameIndex[0]++, false), 0, System.nanoTime());
                count(track, frame.getBuffer().sizeInBytes(), width, height);
                try {
                    track.onFrame(frame);
                } finally {
                    frame.release();
                }
            });
        }
        if (audio != null) {
            final AudioTrack track = stream.audioTracks.getFirst();
            final int channels = audio.channels;
            final long[] framesMade = {0};
            // Remote audio is a generated tone from AudioSource.makeTone, not decoded packets as
            // in the library.
            remoteAudioThread = PeerConnectionFactory.startMediaThread("RemoteAudio", 10000, () -> {
                ByteBuffer buffer = AudioSource.makeTone(channels, framesMade[0]);
                framesMade[0] += AudioSource.FRAMES_PER_BUFFER;
                count(track, buffer.remaining(), 0, 0);
                track.onData(buffer, 16, AudioSource.SAMPLE_RATE, channels, AudioSource.FRAMES_PER_BUFFER);
            });
        }
    }

    private synchronized void stopRemoteMedia() {
        if (remoteVideoThread != null) {
            PeerConnectionFactory.stopMediaThread(remoteVideoThread);
            remoteVideoThread = null;
        }
        if (remoteAudioThread != null) {
            PeerConnectionFactory.stopMediaThread(remoteAudioThread);
            remoteAudioThread = null;
        }
    }
}
