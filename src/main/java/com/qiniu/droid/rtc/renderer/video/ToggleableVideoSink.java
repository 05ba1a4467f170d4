/*
 * Passes frames to a replaceable VideoSink only while enabled. onFrame and setTarget share the
 * instance lock, while the volatile flag lets setEnabled take effect without that lock.
 */
package com.qiniu.droid.rtc.renderer.video;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class ToggleableVideoSink implements VideoSink {

    private VideoSink target;
    private volatile boolean enabled = true;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target == null) {
            Logging.e("RTCVideoSink", "Dropping frame in render because mTarget is null.");
            return;
        }

        // While disabled, frames are dropped silently, unlike the logged null-target case.
        if (enabled) {
            target.onFrame(frame);
        }
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
