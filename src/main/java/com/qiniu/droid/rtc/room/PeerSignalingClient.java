/*
 * Operations a signaling client offers for a room: joining with a token, querying the local user,
 * participants and stream info, publishing and subscribing, relaying session descriptions and ICE
 * candidates to a peer, updating mute state, kicking users, leaving, and setting or stopping merge
 * layout options for a peer. Results come back through separate callbacks rather than return
 * values.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.core.PeerInfo;

import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface PeerSignalingClient {

    public void joinRoom(String token);

    public String getUserId();

    public ArrayList<String> getParticipantIds();

    public ArrayList<PeerInfo> getStreams();

    public PeerInfo getStream(String streamId);

    public boolean isAloneInRoom();

    public void publish(boolean audioEnabled, boolean videoEnabled);

    public void unpublish();

    public void subscribe(String peerId);

    public void unsubscribe(String peerId);

    public void sendSessionDescription(String peerId, SessionDescription sdp);

    public void sendIceCandidate(String peerId, IceCandidate candidate);

    public void updateTrackState(String peerId, boolean muteAudio, boolean muteVideo);

    public void leaveRoom();

    public void kickOutUser(String peerId);

    public void setSubscribed(String peerId, boolean subscribed);

    public void setMergeOption(String peerId, int x, int y, int z, int w, int h, boolean visible);

    public void stopMerge();
}
