package com.qiniu.droid.rtc.room;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Callbacks from the room signaling layer: room membership, peer messages, remote SDP and ICE
 * candidates, track and media state changes, and the final close with its code and reason.
 */
public interface PeerEvents {

    public void onRoomJoined();

    public void onRoomLeft();

    public void onPeerJoined(final String peerId);

    public void onPeerMessage(final String peerId, final String message);

    public void onTrackUpdated(final String streamId, final String trackId, boolean mute, boolean pause);

    public void onRemoteSessionDescription(String peerId, String connectionId, final SessionDescription sdp);

    public void onRemoteIceCandidate(String peerId, String connectionId, final IceCandidate candidate);

    public void onTrackAdded(final String streamId, final String trackId, final String sessionId, boolean local);

    public void onPeerPublished(final String peerId);

    public void onPeerUnpublished(final String peerId);

    public void onPeerRemoved(final String peerId);

    public void onMediaStateChanged(String peerId, final boolean mute, final boolean pause);

    public void onPeerReady(final String peerId);

    public void onClosed(final int code, final String reason);
}
