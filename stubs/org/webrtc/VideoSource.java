// Part of the media-engine stand-in: takes captured frames, adapts their size and rate, and passes them to its tracks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int outWidth;
    private volatile int outHeight;
    private volatile int outFps;
    private long nextFrameNs = Long.MIN_VALUE;
    private volatile boolean disposed = false;

    final VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            Logging.d("VideoSource", "capturer started: " + success);
        }

        @Override
        public void onCapturerStopped() {
            Logging.d("VideoSource", "capturer stopped");
        }

        // The stand-in's capturer hands over VideoFrames only.
        @Override
        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        }

        @Override
        public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            deliver(frame);
        }
    };

    VideoSource() {
    }

    /** Frames are scaled to width x height and thinned to fps from now on. */
    public void adaptOutputFormat(int width, int height, int fps) {
        outWidth = width;
        outHeight = height;
        outFps = fps;
    }

    int getOutputWidth() {
        return outWidth;
    }

    int getOutputHeight() {
        return outHeight;
    }

    int getOutputFps() {
        return outFps;
    }

    void addTrack(VideoTrack track) {
        tracks.addIfAbsent(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    public void dispose() {
        // Only drops the tracks in this stub. The library also frees its native source.
        disposed = true;
        tracks.clear();
    }

    private synchronized void deliver(VideoFrame frame) {
        VideoFrame.I420Buffer buffer = frame.getBuffer();
        if (disposed || buffer == null || dropForRate(frame.getTimestampNs())) {
            return;
        }
        int w = outWidth;
        int h = outHeight;
        VideoFrame out = frame;
        if (w > 0 && h > 0 && (w != buffer.getWidth() || h != buffer.getHeight())) {
            // Scales to exactly w x h, stretching or enlarging as needed. The library's adapter
            // crops to keep the aspect ratio and does not scale up.
            out = new VideoFrame(buffer.scale(w, h), frame.getRotation(), frame.getTimestampNs());
        } else {
            frame.retain();
        }
        try {
            for (VideoTrack track : tracks) {
                track.onFrame(out);
            }
        } finally {
            out.release();
        }
    }

    /** Keeps at most outFps frames a second, allowing half a frame interval of jitter. */
    private boolean dropForRate(long timestampNs) {
        int fps = outFps;
        if (fps <= 0) {
            return false;
        }
        long interval = 1000000000L / fps;
        if (nextFrameNs == Long.MIN_VALUE || timestampNs - nextFrameNs > interval) {
            nextFrameNs = timestampNs;
        }
        if (timestampNs < nextFrameNs - interval / 2) {
            return true;
        }
        nextFrameNs += interval;
        return false;
    }
}
