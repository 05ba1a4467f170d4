// Part of the media-engine stand-in: a video track passing frames to renderers and peer connections.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final VideoSource source;
    private final CopyOnWriteArrayList<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    /** source is null for a remote track, which its peer connection feeds. */
    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    VideoSource getSource() {
        return source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.addIfAbsent(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /** Runs on the thread that made the frame; does nothing while disabled. */
    void onFrame(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : renderers) {
            renderer.deliver(frame);
        }
        for (PeerConnection pc : senders) {
            pc.onVideoSent(this, frame);
        }
    }

    @Override
    public void dispose() {
        if (source != null) {
            source.removeTrack(this);
        }
        renderers.clear();
        super.dispose();
    }
}
