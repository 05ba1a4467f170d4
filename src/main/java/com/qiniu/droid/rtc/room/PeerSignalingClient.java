package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.core.PeerInfo;

import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Operations of a room signaling client: join and leave a room, query participants, and send SDP,
 * ICE candidates, track state and video parameters to a peer by its id.
 */
public interface PeerSignalingClient {

    public void joinRoom(String token);

    public String getRoomId();

    public ArrayList<String> getParticipantIds();

    public ArrayList<PeerInfo> getParticipants();

    public PeerInfo getParticipant(String id);

    public boolean isInRoom();

    public void updateMediaState(boolean mute, boolean pause);

    public void leaveRoom();

    public void sendMessage(String message);

    public void kickPeer(String id);

    public void sendSessionDescription(String peerId, SessionDescription sdp);

    public void sendIceCandidate(String peerId, IceCandidate candidate);

    public void updateTrackState(String peerId, boolean mute, boolean pause);

    public void publish();

    public void unpublish(String peerId);

    public void setTrackEnabled(String peerId, boolean isAudio);

    public void setVideoParams(String peerId, int width, int height, int framerate, int minkbps, int maxkbps, boolean mirror);

    public void release();
}
