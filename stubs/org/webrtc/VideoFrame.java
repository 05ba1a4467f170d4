// Part of the media-engine stand-in: a reference-counted video frame holding an I420 buffer.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {

    /** Three planes: Y at full size, U and V at half size (rounded up). */
    public static class I420Buffer {
        private final int width;
        private final int height;
        final ByteBuffer dataY;
        final ByteBuffer dataU;
        final ByteBuffer dataV;

        I420Buffer(int width, int height) {
            this.width = width;
            this.height = height;
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            // In this stub every stride equals its plane's width, with no padding. The library's
            // I420 buffers may use larger strides.
            dataY = ByteBuffer.allocate(width * height);
            dataU = ByteBuffer.allocate(chromaWidth * chromaHeight);
            dataV = ByteBuffer.allocate(chromaWidth * chromaHeight);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ByteBuffer getDataY() {
            return dataY.duplicate();
        }

        public ByteBuffer getDataU() {
            return dataU.duplicate();
        }

        public ByteBuffer getDataV() {
            return dataV.duplicate();
        }

        public int getStrideY() {
            return width;
        }

        public int getStrideU() {
            return (width + 1) / 2;
        }

        public int getStrideV() {
            return (width + 1) / 2;
        }

        int sizeInBytes() {
            return dataY.capacity() + dataU.capacity() + dataV.capacity();
        }

        /** A new buffer of the given size, nearest-neighbour sampled from this one. */
        I420Buffer scale(int newWidth, int newHeight) {
            // The library scales with filtering, so its scaled pixel values can differ from the
            // ones sampled here.
            I420Buffer out = new I420Buffer(newWidth, newHeight);
            scalePlane(dataY.array(), width, height, out.dataY.array(), newWidth, newHeight);
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            int ncw = (newWidth + 1) / 2;
            int nch = (newHeight + 1) / 2;
            scalePlane(dataU.array(), cw, ch, out.dataU.array(), ncw, nch);
            scalePlane(dataV.array(), cw, ch, out.dataV.array(), ncw, nch);
            return out;
        }

        private static void scalePlane(byte[] src, int sw, int sh, byte[] dst, int dw, int dh) {
            int[] columns = new int[dw];
            for (int x = 0; x < dw; x++) {
                columns[x] = x * sw / dw;
            }
            for (int y = 0; y < dh; y++) {
                int srcRow = (y * sh / dh) * sw;
                int dstRow = y * dw;
                for (int x = 0; x < dw; x++) {
                    dst[dstRow + x] = src[srcRow + columns[x]];
                }
            }
        }
    }

    private I420Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    private int refCount = 1;

    /** Starts with one reference, held by the creator. */
    VideoFrame(I420Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    /** Null once the last reference has been released. */
    public synchronized I420Buffer getBuffer() {
        // The library's getBuffer still returns the buffer after the last release.
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public synchronized void retain() {
        if (refCount == 0) {
            throw new IllegalStateException("retain() on a released frame");
        }
        refCount++;
    }

    /** The last release drops the buffer. */
    public synchronized void release() {
        if (refCount == 0) {
            throw new IllegalStateException("release() on a released frame");
        }
        refCount--;
        if (refCount == 0) {
            buffer = null;
        }
    }
}
