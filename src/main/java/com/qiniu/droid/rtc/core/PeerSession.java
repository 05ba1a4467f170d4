/*
 * Wraps one WebRTC peer connection for one remote user. It rewrites SDP to favour H264 and to
 * carry configured bitrates, buffers remote ICE candidates until they can be applied, forwards
 * connection events to a PeerListener and samples statistics on a timer. Each session owns a
 * private HandlerThread, and remote descriptions, candidates and several observer callbacks are
 * posted onto it, so they run one at a time in arrival order. The caller must supply the
 * connection with setPeerConnection before offers, streams or descriptions take effect, and
 * close() stops the thread before disposing the connection. Statistics start when the first
 * well-formed remote stream is added.
 */
package com.qiniu.droid.rtc.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.util.RTCUtils;

import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Acts both as the connection observer, through its PeerConnection.Observer methods, and as the
 * SdpObserver passed to createOffer, setLocalDescription and setRemoteDescription, so one instance
 * receives every result for its connection.
 */
public class PeerSession implements PeerConnection.Observer, SdpObserver {
    private static final String TAG = "RTCPeerConnection";
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String AUDIO_CODEC_OPUS = "opus";
    /**
     * Fmtp parameter that setCodecBitrate adds when isReceive is true; its value is the configured
     * bitrate exactly as given.
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    /**
     * Fmtp parameter that setCodecBitrate adds when isReceive is false; its value is the
     * configured bitrate times 1000.
     */
    private static final String VIDEO_CODEC_PARAM_MAX_BITRATE = "maxaveragebitrate";
    /**
     * Constraints of the latest createOffer call, stored even when no connection exists yet.
     */
    private MediaConstraints offerConstraints = null;
    private PeerListener listener;
    private String id;
    private String userId;
    private QNRTCSetting setting;
    private PeerConnection peerConnection;
    /**
     * Remote candidates that arrived while no connection was set; flushPendingCandidates applies
     * and clears them after a remote description has been set.
     */
    private LinkedList<IceCandidate> pendingCandidates;
    /**
     * Offer SDP after the H264 preference has been applied; it is stored before
     * setLocalDescription so that onSetSuccess can pass it to the listener.
     */
    private SessionDescription localDescription;
    private MediaStream remoteStream;
    private MediaStream localStream;
    /**
     * Handler on this session's own HandlerThread; each post runs there serially, and posts stop
     * running once close() quits its looper.
     */
    private Handler handler;
    private boolean statsEnabled = false;
    /**
     * Counters from the previous statistics sample; startStatsTimer creates it once, and it stays
     * null until a remote stream is accepted.
     */
    private StatsState statsState;
    /**
     * Interval in ms between samples, 3000 by default. It is static, so configureStatistics on any
     * session changes the interval for all of them.
     */
    private static int statsPeriod = 3000;

    /**
     * Starts the session's HandlerThread at once; the thread keeps running until close() quits its
     * looper.
     */
    public PeerSession(String id, QNRTCSetting setting) {
        this.id = id;
        this.setting = setting;
        pendingCandidates = new LinkedList<IceCandidate>();
        HandlerThread hthread = new HandlerThread("RTCPeerConnection");
        hthread.start();
        handler = new Handler(hthread.getLooper());
        Logging.i(TAG, "new RTCPeerConnection: id = " + id);
    }

    public String getId() {
        return id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void setListener(PeerListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread, not on the handler. Without a connection the constraints are
     * only stored and no offer is made; the result arrives in onCreateSuccess or onCreateFailure.
     */
    public void createOffer(MediaConstraints constraints) {
        this.offerConstraints = constraints;
        if (null != peerConnection) {
            Logging.i(TAG, "createOffer +");
            peerConnection.createOffer(PeerSession.this, this.offerConstraints);
            Logging.i(TAG, "createOffer -");
        }
    }

    /**
     * The candidate is applied on the handler thread, after any earlier posted work such as a
     * pending setRemoteDescription; if no connection is set yet, it is queued in
     * pendingCandidates.
     */
    public void addIceCandidate(final IceCandidate candidate) {
        Logging.i(TAG, "add candidate, user = " + userId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != peerConnection) {
                    peerConnection.addIceCandidate(candidate);
                } else {
                    if (null != pendingCandidates) {
                        pendingCandidates.add(candidate);
                    }
                }
            }
        });
    }

    /**
     * The stream is remembered even without a connection so that close() can remove it; it is
     * added to the connection only if one is already set.
     */
    public void addLocalStream(MediaStream stream) {
        localStream = stream;
        if (null != peerConnection) {
            peerConnection.addStream(stream);
        }
    }

    public void close() {
        Logging.i(TAG, "Closing peer connection: " + this.id + ", user: " + this.userId);
        // The looper is quit before teardown, so the repeating stats runnable and any later posts
        // stop running, and a runnable still running is waited for.
        handler.getLooper().quit();
        try {
            handler.getLooper().getThread().join();
        } catch (InterruptedException e) {
            Logging.e(TAG, "Wait error: " + e.toString());
        }
        // Both streams are removed before dispose() and the fields cleared, so a later close()
        // skips this block entirely.
        if (null != peerConnection) {
            if (null != remoteStream) {
                peerConnection.removeStream(remoteStream);
                remoteStream = null;
            }
            if (null != localStream) {
                peerConnection.removeStream(localStream);
                localStream = null;
            }
            peerConnection.dispose();
            peerConnection = null;
        }
        Logging.i(TAG, "Close peer connection done.");
    }

    /**
     * Posted so that the SDP rewrite and setRemoteDescription run in order with candidate and
     * callback work on the handler thread.
     */
    public void setRemoteDescription(final SessionDescription description) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyRemoteDescription(description);
            }
        });
    }

    /**
     * A period outside 1000–10000 ms is rejected with a warning and the previous value kept; for
     * example, 500 leaves 3000 in place. The enabled flag is stored either way.
     */
    public void configureStatistics(boolean enabled, int period) {
        if (period < 1000 || period > 10000) {
            Logging.w(TAG, "Statistics period must be more than 1 second and less than 10 seconds.!");
        } else {
            statsPeriod = period;
        }
        statsEnabled = enabled;
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    /**
     * The report is converted with RTCUtils.statsToMap on every call, and a missing mediaType
     * entry counts as not video.
     */
    private boolean isVideoReport(StatsReport report) {
        String mediaType = RTCUtils.statsToMap(report).get("mediaType");
        return mediaType == null ? false : mediaType.equals("video");
    }

    private boolean isAudioReport(StatsReport report) {
        String mediaType = RTCUtils.statsToMap(report).get("mediaType");
        return mediaType == null ? false : mediaType.equals("audio");
    }

    private void startStatsTimer() {
        // One timer per session: a later remote stream keeps the running one.
        if (statsState != null) {
            return;
        }
        statsState = new StatsState();
        // The first sample runs 1000 ms after start. Each run then reposts itself with the current
        // statsPeriod, so a new period applies from the next repost, and the chain ends only when
        // close() quits the looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collectStats();
                handler.postDelayed(this, statsPeriod);
            }
        }, 1000);
    }

    // bitrate in bps over the elapsed duration in ms: ( X * 8 ) / (duration / 1000)
    private int computeBitrate(long value, long lastValue, long duration) {
        if (duration <= 0) {
            return (int) (value * 8000);
        }
        // Example: value 500000, lastValue 125000 and duration 3000 give 375000 * 8000 / 3000 =
        // 1000000 bps. A counter smaller than the last one, as after a reset, is taken whole as
        // the delta.
        long deltaValue = (value - lastValue);
        if (deltaValue < 0) {
            deltaValue = value;
        }
        return (int) ((deltaValue * 8 * 1000) / duration);
    }

    // packet loss rate in percent since the last sample
    private int computePacketLossRate(long lostValue, long value, long lastLostValue, long lastValue) {
        float deltaLostValue = Math.max(0, lostValue - lastLostValue);
        float deltaValue = value - lastValue;
        if (deltaValue < 0) {
            deltaValue = value;
        }
        // Example: lost 10 against 4 and packets 1000 against 706 give 6 * 100 / (294 + 6) = 2.
        // With no new packets and no new loss, the float division is 0/0, which is NaN, and the
        // int cast turns it into 0.
        return (int) (deltaLostValue * 100 / (deltaValue + deltaLostValue));
    }

    /**
     * Turns one ssrc report into per-sample bitrate, loss rate and frame figures, reading the sent
     * or received keys according to isSender and updating the last-seen counters in statsState as
     * a side effect. It returns null for a report with no data, with no audio or video mediaType,
     * or with zero bytes.
     */
    private QNStatisticsReport buildStatisticsReport(StatsReport report, boolean isSender) {
        if (null == report) {
            return null;
        }
        Map<String, String> dataMap = RTCUtils.statsToMap(report);
        if (dataMap == null || dataMap.isEmpty()) {
            return null;
        }
        if (!isAudioReport(report) && !isVideoReport(report)) {
            return null;
        }

        QNStatisticsReport localReport = new QNStatisticsReport();

        final String packetsLostValStr = dataMap.get("packetsLost");
        final String packetsValStr = dataMap.get(isSender ? "packetsSent" : "packetsReceived");
        final String bytesValStr = dataMap.get(isSender ? "bytesSent" : "bytesReceived");
        long currentTime = System.currentTimeMillis();

        // Time elapsed since the previous sample, at least 1 ms so the bitrate division never
        // divides by zero.
        long diffTimeInMs = Math.max(1, currentTime - statsState.lastTime);

        // A field is parsed only when RTCUtils.isNumeric accepts its string; otherwise it is left
        // unset in the report.
        if (RTCUtils.isNumeric(bytesValStr)) {
            long bytesVal = Long.parseLong(bytesValStr);
            if (bytesVal == 0) {
                // No bytes transferred yet, nothing to report.
                return null;
            }

            if (isVideoReport(report)) {
                localReport.videoBitrate = computeBitrate(bytesVal, statsState.lastVideoBytes, diffTimeInMs);
                // The new counter becomes the baseline for the next sample, kept separately for
                // video and audio.
                statsState.lastVideoBytes = bytesVal;
            } else {
                localReport.audioBitrate = computeBitrate(bytesVal, statsState.lastAudioBytes, diffTimeInMs);
                statsState.lastAudioBytes = bytesVal;
            }
        }
        if (RTCUtils.isNumeric(packetsLostValStr) && RTCUtils.isNumeric(packetsValStr)) {
            long packetsLostVal = Long.parseLong(packetsLostValStr);
            long packetsVal = Long.parseLong(packetsValStr);
            if (isVideoReport(report)) {
                localReport.videoPacketLostRate = computePacketLossRate(packetsLostVal, packetsVal, statsState.lastVideoPacketsLost, statsState.lastVideoPackets);
                // The loss baseline only moves up, so a lower loss count in a later report does
                // not lower it.
                if (packetsLostVal > statsState.lastVideoPacketsLost) {
                    statsState.lastVideoPacketsLost = packetsLostVal;
                }
                statsState.lastVideoPackets = packetsVal;
            } else {
                localReport.audioPacketLostRate = computePacketLossRate(packetsLostVal, packetsVal, statsState.lastAudioPacketsLost, statsState.lastAudioPackets);
                if (packetsLostVal > statsState.lastAudioPacketsLost) {
                    statsState.lastAudioPacketsLost = packetsLostVal;
                }
                statsState.lastAudioPackets = packetsVal;
            }

        }

        // Frame rate and size are copied as reported rather than derived from deltas.
        if (isVideoReport(report)) {
            final String frameRateStr = dataMap.get(isSender ? "googFrameRateSent" : "googFrameRateReceived");
            final String frameWidthStr = dataMap.get(isSender ? "googFrameWidthSent" : "googFrameWidthReceived");
            final String frameHeightStr = dataMap.get(isSender ? "googFrameHeightSent" : "googFrameHeightReceived");
            if (RTCUtils.isNumeric(frameRateStr)) {
                localReport.frameRate = Integer.parseInt(frameRateStr);
            }
            if (RTCUtils.isNumeric(frameWidthStr)) {
                localReport.width = Integer.parseInt(frameWidthStr);
            }
            if (RTCUtils.isNumeric(frameHeightStr)) {
                localReport.height = Integer.parseInt(frameHeightStr);
            }
        }
        return localReport;
    }

    /**
     * Merges the ssrc reports from one getStats call into a single report for this user. A report
     * counts as a sender if its id contains "send" and as a receiver if it contains "recv", with
     * "send" checked first. A later report of the same media type overwrites the fields set by an
     * earlier one.
     */
    private QNStatisticsReport buildReport(StatsReport[] reports) {
        if (peerConnection == null) {
            return null;
        }
        QNStatisticsReport sr = new QNStatisticsReport();
        sr.userId = this.userId;

        for (StatsReport report : reports) {
            boolean isSender = false, isReceiver = false;
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                isSender = true;
            } else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                isReceiver = true;
            }

            if (isSender || isReceiver) {
                QNStatisticsReport rpt = buildStatisticsReport(report, isSender);
                if (rpt != null) {
                    if (isVideoReport(report)) {
                        sr.videoBitrate = rpt.videoBitrate;
                        sr.videoPacketLostRate = rpt.videoPacketLostRate;
                        sr.frameRate = rpt.frameRate;
                        sr.width = rpt.width;
                        sr.height = rpt.height;
                    } else {
                        sr.audioBitrate = rpt.audioBitrate;
                        sr.audioPacketLostRate = rpt.audioPacketLostRate;
                    }
                }
            }
        }
        // lastTime is stamped in collectStats only after this method returns, and the report is
        // withheld while lastTime is not positive.
        return statsState.lastTime > 0 ? sr : null;
    }

    /**
     * Runs on the handler thread from the stats runnable. getStats answers through the observer,
     * which builds the report, stamps lastTime and then notifies the listener; nothing is built or
     * stamped while no listener is set.
     */
    private void collectStats() {
        if (null == peerConnection) {
            return;
        }
        boolean ret = peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                if (null != listener) {
                    QNStatisticsReport report = buildReport(reports);
                    statsState.lastTime = System.currentTimeMillis();
                    if (report != null) {
                        listener.onStatistics(report, PeerSession.this);
                    }
                }

            }
        }, null);
        // A false return is only logged, and the timer keeps running.
        if (!ret) {
            Logging.e(TAG, "getStatisticsInfo() returns false!");
        }
    }

    /**
     * Runs on the handler thread and drops the description silently when there is no connection or
     * setting. When video is enabled, the remote SDP gets H264 moved first in the m=video line. It
     * then gets a start-bitrate fmtp for H264 and a maxaveragebitrate fmtp for opus when those
     * bitrates are positive.
     */
    private void applyRemoteDescription(final SessionDescription desc) {
        if (this.peerConnection == null || setting == null) {
            return;
        }
        String sdpRemoteDescription = desc.description;

        // set preferred codec.
        if (setting.isVideoEnabled()) {
            sdpRemoteDescription = preferCodec(sdpRemoteDescription, VIDEO_CODEC_H264, false);
        }

        // set preferred bitrate.
        if (setting.isVideoEnabled() && setting.getVideoBitrate() > 0) {
            sdpRemoteDescription = setCodecBitrate(VIDEO_CODEC_H264, true, sdpRemoteDescription, setting.getVideoBitrate());
        }

        if (setting.getAudioBitrate() > 0) {
            sdpRemoteDescription = setCodecBitrate(AUDIO_CODEC_OPUS, false, sdpRemoteDescription, setting.getAudioBitrate());
        }

        Logging.i(TAG, "Set remote SDP. type = " + desc.type + ", id = " + id);
        // A new description is built instead of editing desc; it keeps the original type and
        // carries the rewritten text.
        final SessionDescription sdp = new SessionDescription(desc.type, sdpRemoteDescription);
        peerConnection.setRemoteDescription(this, sdp);
    }

    /**
     * Called from onSetSuccess once a remote description exists. Queued candidates are applied in
     * arrival order and the queue is then emptied, so none is applied twice.
     */
    private void flushPendingCandidates() {
        if (null != pendingCandidates) {
            Logging.d(TAG, "Add " + pendingCandidates.size() + " remote candidates");
            for (IceCandidate candidate : pendingCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            pendingCandidates.clear();
        }
    }

    /**
     * Only the first rtpmap line for the codec is used. If an fmtp line for that payload type
     * already holds a key=number parameter, the bitrate is appended to it; otherwise a new fmtp
     * line is inserted right after the rtpmap. Example: opus as payload 111 with bitrate 64 and no
     * fmtp gets "a=fmtp:111 maxaveragebitrate=64000". Every line, the last included, is rejoined
     * with a trailing CRLF.
     */
    private static String setCodecBitrate(String codec, boolean isReceive, String sdpDescription, int bitrate) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; ++i) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (null == codecRtpMap) {
            Logging.i(TAG, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        Logging.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap
                + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; ++i) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Logging.d(TAG, "Found " + codec + " " + lines[i]);
                if (isReceive) {
                    // The parameter is appended after the existing ones with "; " as separator,
                    // and only the first matching fmtp line is changed.
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrate;
                } else {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_MAX_BITRATE + "=" + bitrate * 1000;
                }
                Logging.d(TAG, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; ++i) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isReceive) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrate;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + VIDEO_CODEC_PARAM_MAX_BITRATE + "=" + bitrate * 1000;
                }
                Logging.d(TAG, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    // Returns new sdp description with codec at the top
    // of the line for the given media type(audio/video) if it's available.
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // The scan ends as soon as both a media line of the requested type and the codec's rtpmap
        // have been seen; the m= line kept is the last one met before that point.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        for (int i = 0; (i < lines.length)
                && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Logging.i(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Logging.i(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Logging.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102" with H264 at 102 becomes "m=video 9
        // UDP/TLS/RTP/SAVPF 102 96 97". The first three fields are kept and any other copy of the
        // payload type is dropped; a line with three or fewer fields is left unchanged.
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Logging.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Logging.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Each line is rejoined with a CRLF after it, even when the m= line was left unchanged.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
        Logging.d(TAG, "SignalingState: " + state);
    }

    /**
     * Called without posting, on the thread that invokes this observer, so ICE state changes reach
     * the listener without waiting in the handler queue.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Logging.d(TAG, "IceConnectionState: " + state + ", id = " + id + ", user = " + userId);
        if (null != listener) {
            listener.onIceStateChanged(state, this);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Logging.d(TAG, "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        Logging.d(TAG, "IceGatheringState: " + state);
    }

    /**
     * Local candidates are posted to the handler, so they reach the listener after work already
     * queued there, such as a local description hand-over from onSetSuccess.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onLocalCandidate(candidate, PeerSession.this);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onCandidatesRemoved(candidates, PeerSession.this);
                }
            }
        });
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        // remoteStream is set at once on the calling thread, so close() can remove it even if the
        // posted work never runs. The posted part rejects a stream with more than one audio or
        // video track through onError; only an accepted stream reaches the listener and starts
        // statistics.
        remoteStream = stream;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logging.i(TAG, "onAddStream from remote");
                if (peerConnection == null) {
                    return;
                }
                if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                    if (null != listener) {
                        listener.onError("Weird-looking stream: " + stream, PeerSession.this);
                    }
                    return;
                }
                if (null != listener) {
                    listener.onRemoteStreamAdded(stream, PeerSession.this);
                }
                // The first added remote stream starts the repeating sampling runnable.
                startStatsTimer();
            }
        });
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
        // Applies the same single-track check as onAddStream before notifying the listener; unlike
        // onAddStream, it leaves remoteStream untouched.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                    if (null != listener) {
                        listener.onError("Weird-looking stream: " + stream, PeerSession.this);
                    }
                    return;
                }
                if (null != listener) {
                    listener.onRemoteStreamRemoved(stream, PeerSession.this);
                }
            }
        });
    }

    @Override
    public void onDataChannel(final DataChannel dc) {
        // Not use now
    }

    @Override
    public void onRenegotiationNeeded() {
        // Not use now
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Logging.d(TAG, "onAddTrack");
    }

    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
        // The assert is checked only when Java assertions are enabled. When video is enabled, the
        // offer text gets H264 moved first; it is then stored in localDescription and set as the
        // local description on the handler thread, with the outcome arriving in onSetSuccess or
        // onSetFailure.
        assert (localDescription == null);
        String sdpDescription = origSdp.description;
        if (setting.isVideoEnabled()) {
            sdpDescription = preferCodec(sdpDescription, VIDEO_CODEC_H264, false);
        }
        final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
        // Set sdp local description
        localDescription = sdp;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    Logging.i(TAG, "Set local SDP from " + sdp.type);
                    peerConnection.setLocalDescription(PeerSession.this, sdp);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {
        // Both local and remote set calls end here, and the two cases are told apart by whether
        // the connection already holds a remote description. With none, the stored local SDP goes
        // to the listener; otherwise queued remote candidates are flushed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                if (peerConnection.getRemoteDescription() == null) {
                    Logging.i(TAG, "Local SDP set succesfully");
                    // Local description is set; hand it to the listener.
                    if (null != listener) {
                        listener.onLocalDescription(localDescription, PeerSession.this);
                    }

                } else {
                    Logging.i(TAG, "Remote SDP set succesfully");
                    flushPendingCandidates();
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {
        // Failures go straight to the listener on the reporting thread, without being posted to
        // the handler.
        if (null != listener) {
            listener.onError(error, PeerSession.this);
        }
    }

    @Override
    public void onSetFailure(String error) {
        if (null != listener) {
            listener.onError(error, PeerSession.this);
        }
    }
}
