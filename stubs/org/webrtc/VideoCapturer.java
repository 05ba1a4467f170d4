// Part of the media-engine stand-in: a frame producer (camera) feeding a video source's observer.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {

    interface CapturerObserver {
        void onCapturerStarted(boolean success);

        void onCapturerStopped();

        void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);

        void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp);

        void onFrameCaptured(VideoFrame frame);
    }

    /** Called by PeerConnectionFactory.createVideoSource with the source's observer. */
    void initialize(Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
