// Part of the media-engine stand-in: the frame-callback renderer a video track draws into.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {

    /** One frame handed to Callbacks; the callee must give it back with renderFrameDone. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;
        public final int rotationDegree;
        private VideoFrame frame;

        I420Frame(VideoFrame frame) {
            frame.retain();
            this.frame = frame;
            VideoFrame.I420Buffer buffer = frame.getBuffer();
            width = buffer.getWidth();
            height = buffer.getHeight();
            yuvStrides = new int[] {buffer.getStrideY(), buffer.getStrideU(), buffer.getStrideV()};
            yuvPlanes = new ByteBuffer[] {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()};
            rotationDegree = frame.getRotation();
        }

        private synchronized void release() {
            if (frame != null) {
                frame.release();
                frame = null;
            }
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** Gives the frame back; a second call does nothing. */
    public static void renderFrameDone(I420Frame frame) {
        frame.release();
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    void deliver(VideoFrame frame) {
        callbacks.renderFrame(new I420Frame(frame));
    }
}
