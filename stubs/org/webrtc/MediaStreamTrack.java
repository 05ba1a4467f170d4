// Part of the media-engine stand-in: what audio and video tracks share (id, enabled flag).
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;
    /** Peer connections this track was added to; they count what the track passes on. */
    final CopyOnWriteArrayList<PeerConnection> senders = new CopyOnWriteArrayList<>();

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        senders.clear();
    }
}
