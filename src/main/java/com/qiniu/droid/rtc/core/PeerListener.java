/*
 * Callback contract through which a peer session reports its events: SDP and ICE candidates it
 * produces, ICE state changes, remote streams arriving or leaving, errors and periodic statistics.
 * Every callback except onInitialized also passes the session that raised it, so one listener can
 * serve many sessions.
 */
package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNStatisticsReport;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface PeerListener {
    void onInitialized();

    void onLocalDescription(final SessionDescription sdp, PeerSession sess);

    void onLocalCandidate(final IceCandidate candidate, PeerSession sess);

    void onCandidatesRemoved(final IceCandidate[] candidates, PeerSession sess);

    void onIceStateChanged(PeerConnection.IceConnectionState state, PeerSession sess);

    void onRemoteStreamAdded(final MediaStream stream, PeerSession sess);

    void onRemoteStreamRemoved(final MediaStream stream, PeerSession sess);

    void onError(final String err, PeerSession sess);

    void onStatistics(QNStatisticsReport rpt, PeerSession sess);
}
