// Part of the media-engine stand-in: a camera capturer, with this fork's torch, focus, mirror and listener extras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera events; nothing reports them here. */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /** When set, captured frames and start/stop reports go to this listener instead of the source's observer. */
    void setCaptureListener(VideoCapturer.CapturerObserver listener);

    /** The observer given at initialize (the video source's), or null before. */
    VideoCapturer.CapturerObserver getCapturerObserver();

    boolean turnLight(boolean on);

    void manualFocus(float x, float y, int width, int height);

    void setMirror(boolean mirror);
}
