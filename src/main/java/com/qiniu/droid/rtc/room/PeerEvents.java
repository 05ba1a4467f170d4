/*
 * Callback interface for room events raised during a session: joining and leaving, local publish
 * and subscribe results, remote publish and unpublish, incoming session descriptions and ICE
 * candidates for a given stream and connection, connection state changes, users joining, leaving
 * or being kicked out, media mute changes, and errors given as a numeric code with a reason.
 */
package com.qiniu.droid.rtc.room;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface PeerEvents {

    public void onRoomJoined();

    public void onRoomLeft();

    public void onPublished(final String streamId);

    public void onSubscribed(final String streamId, final String connId);

    public void onRemotePublished(final String userId, final String streamId, boolean audioEnabled, boolean videoEnabled);

    public void onRemoteSessionDescription(String streamId, String connId, final SessionDescription sdp);

    public void onRemoteIceCandidate(String streamId, String connId, final IceCandidate candidate);

    public void onConnectionStateChanged(final String userId, final String streamId, final String connId, boolean connected);

    public void onUserJoined(final String userId);

    public void onUserLeft(final String userId);

    public void onRemoteUnpublished(final String userId);

    public void onMediaStateChanged(String userId, final boolean muteAudio, final boolean muteVideo);

    public void onUserKickedOut(final String userId);

    public void onError(final int code, final String reason);
}
