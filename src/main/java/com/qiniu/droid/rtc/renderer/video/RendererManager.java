/*
 * Builds Runnables that bind a callbacks object to the single video track of a stream. Three maps
 * link callbacks to renderer, renderer to stream and stream to track, so a later attach with the
 * same callbacks can remove the earlier renderer from its old track before adding a new one.
 */
package com.qiniu.droid.rtc.renderer.video;

import java.util.HashMap;

import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class RendererManager {

    private HashMap<VideoRenderer.Callbacks, VideoRenderer> rendererByCallback = new HashMap<>();
    private HashMap<VideoRenderer, MediaStream> streamByRenderer = new HashMap<>();
    private HashMap<MediaStream, VideoTrack> trackByStream = new HashMap<>();
    /**
     * Enabled state applied to the track each attacher binds; starts true.
     */
    private boolean trackEnabled = true;

    public Runnable createAttacher(VideoRenderer.Callbacks callbacks, MediaStream stream) {
        return new RendererAttacher(callbacks, stream);
    }

    private class RendererAttacher implements Runnable {

        private VideoRenderer.Callbacks callbacks;
        private MediaStream stream;

        private RendererAttacher(VideoRenderer.Callbacks callbacks, MediaStream stream) {
            this.callbacks = callbacks;
            this.stream = stream;
        }

        @Override
        public void run() {
            Logging.d("RTCRendererManager", "Attaching VideoRenderer to remote stream (" + this.stream + ")");
            // Streams with zero or several video tracks are skipped: no renderer is made and the
            // maps stay unchanged.
            if (this.stream.videoTracks.size() == 1) {
                VideoTrack videoTrack = this.stream.videoTracks.get(0);
                videoTrack.setEnabled(RendererManager.this.trackEnabled);
                // Detach the renderer previously bound to these callbacks from its old track
                VideoRenderer videoRenderer = rendererByCallback.get(this.callbacks);
                if (videoRenderer != null) {
                    // Removing the renderer from streamByRenderer ends its chain. The old
                    // trackByStream entry is kept.
                    MediaStream oldStream = streamByRenderer.remove(videoRenderer);
                    if (oldStream != null) {
                        VideoTrack oldVideoTrack = trackByStream.get(oldStream);
                        if (oldVideoTrack != null)
                            oldVideoTrack.removeRenderer(videoRenderer);
                    }
                }
                // A new VideoRenderer is made on every attach, and put replaces the callbacks'
                // previous entry, so each callbacks object maps to at most one renderer.
                videoRenderer = new VideoRenderer(callbacks);
                videoTrack.addRenderer(videoRenderer);
                rendererByCallback.put(callbacks, videoRenderer);
                streamByRenderer.put(videoRenderer, stream);
                trackByStream.put(stream, videoTrack);
                Logging.i("RTCRendererManager", "Attached (" + this.stream + ")");
            }
        }
    }
}
