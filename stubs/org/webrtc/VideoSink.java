// Part of the media-engine stand-in: receiver of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
