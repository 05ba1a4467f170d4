/*
 * Forwards each WebRTC I420 frame to a swappable target renderer and calls the listener once,
 * after the first frame reaches each newly set non-null target. Every method locks the instance,
 * so a frame is never forwarded halfway through a target swap.
 */
package com.qiniu.droid.rtc.renderer.video;

import org.webrtc.Logging;
import org.webrtc.VideoRenderer;

public class DelegatingRenderer implements VideoRenderer.Callbacks {

    private boolean frameReported = false;
    private VideoRenderer.Callbacks target;
    private FirstFrameListener listener;

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame i420Frame) {
        if (target == null) {
            Logging.e("RTCRenderer", "Dropping frame in render because target is null.");
            // Without a target, the frame is still released here, so dropped frames are returned
            // too.
            VideoRenderer.renderFrameDone(i420Frame);
            return;
        }

        target.renderFrame(i420Frame);

        if (!frameReported) {
            frameReported = true;
            if (listener != null) {
                listener.onFirstFrame();
            }
        }
    }

    public synchronized void setTarget(VideoRenderer.Callbacks target) {
        this.target = target;
        // Only a non-null target re-arms the first-frame callback; clearing to null keeps the flag
        // as it was.
        if (target != null) {
            frameReported = false;
        }
    }

    public synchronized void setListener(FirstFrameListener listener) {
        this.listener = listener;
    }
}
