// Part of the media-engine stand-in: a capturer over android.hardware.Camera that makes I420 frames at the asked size and rate.
package org.webrtc;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Opens the camera at cameraIndex with the asked preview size, then runs captureFrame on a media
 * thread whose period is 1000000 / framerate, handing each frame to the capture listener when set
 * or else to the observer from initialize. startCapture, stopCapture, switchCamera and dispose all
 * change the camera and that thread under this object's lock, and start and stop reports go to the
 * same target as the frames.
 */
class Camera1Capturer implements CameraVideoCapturer {

    private static final String TAG = "Camera1Capturer";

    private int cameraIndex;
    private Camera camera;
    private volatile CapturerObserver observer;
    private volatile CapturerObserver listener;
    private volatile boolean mirror = false;
    private ScheduledExecutorService captureThread;
    private volatile int width;
    private volatile int height;
    private int framerate;
    private int frameIndex = 0;

    Camera1Capturer(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    @Override
    public void initialize(Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void setCaptureListener(CapturerObserver listener) {
        this.listener = listener;
    }

    @Override
    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    /** Frames and reports go to the capture listener when set, else to the source's observer. */
    private CapturerObserver target() {
        CapturerObserver l = listener;
        return l != null ? l : observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        boolean started;
        synchronized (this) {
            stopCaptureLocked();
            this.width = width;
            this.height = height;
            this.framerate = Math.max(1, framerate);
            started = openCamera();
        }
        Logging.i(TAG, "startCapture " + width + "x" + height + "@" + framerate + " camera " + cameraIndex + ": " + started);
        CapturerObserver t = target();
        if (t != null) {
            t.onCapturerStarted(started);
        }
        if (started) {
            synchronized (this) {
                if (camera != null && captureThread == null) {
                    captureThread = PeerConnectionFactory.startMediaThread("Camera1Capturer", 1000000L / this.framerate, new Runnable() {
                        @Override
                        public void run() {
                            captureFrame();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        boolean stopped;
        synchronized (this) {
            stopped = stopCaptureLocked();
        }
        if (stopped) {
            Logging.i(TAG, "stopCapture camera " + cameraIndex);
            CapturerObserver t = target();
            if (t != null) {
                t.onCapturerStopped();
            }
        }
    }

    @Override
    public void dispose() {
        synchronized (this) {
            stopCaptureLocked();
        }
        observer = null;
        listener = null;
    }

    /** Moves to the next camera, reopening it when capturing; the handler is called on this thread. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        String error = null;
        boolean front = false;
        synchronized (this) {
            int count = Camera.getNumberOfCameras();
            if (count < 2) {
                error = "No other camera to switch to";
            } else {
                cameraIndex = (cameraIndex + 1) % count;
                front = Camera1Enumerator.isFrontFacing(cameraIndex);
                if (camera != null) {
                    closeCamera();
                    if (!openCamera()) {
                        error = "Failed to open camera " + cameraIndex;
                    }
                }
            }
        }
        Logging.i(TAG, "switchCamera to " + cameraIndex + ", front: " + front + (error != null ? ", error: " + error : ""));
        if (handler != null && error != null) {
            handler.onCameraSwitchError(error);
        } else if (handler != null) {
            handler.onCameraSwitchDone(front);
        }
    }

    @Override
    public synchronized boolean turnLight(boolean on) {
        if (camera == null) {
            Logging.e(TAG, "turnLight: camera is not open");
            return false;
        }
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        try {
            // The camera decides: a real one rejects an unsupported mode in setParameters.
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(mode);
            camera.setParameters(params);
            Logging.i(TAG, "flash mode " + mode);
            return true;
        } catch (RuntimeException e) {
            Logging.e(TAG, "turnLight failed: " + e);
            return false;
        }
    }

    @Override
    public synchronized void manualFocus(float x, float y, int width, int height) {
        if (camera == null || width <= 0 || height <= 0) {
            Logging.e(TAG, "manualFocus: camera is not open or the view size is empty");
            return;
        }
        try {
            // Camera area coordinates run from -1000 to 1000 across the view; the area is 200 wide.
            int cx = clamp((int) (x / width * 2000 - 1000), -900, 900);
            int cy = clamp((int) (y / height * 2000 - 1000), -900, 900);
            Rect rect = new Rect(cx - 100, cy - 100, cx + 100, cy + 100);
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera c) {
                    Logging.d(TAG, "autoFocus done: " + success);
                }
            });
            Logging.i(TAG, "manualFocus at " + rect.toShortString());
        } catch (RuntimeException e) {
            Logging.e(TAG, "manualFocus failed: " + e);
        }
    }

    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean openCamera() {
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(width, height);
            camera.setParameters(params);
            camera.startPreview();
            return true;
        } catch (RuntimeException e) {
            Logging.e(TAG, "Failed to open camera " + cameraIndex + ": " + e);
            camera = null;
            return false;
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Returns whether the camera was open. */
    private boolean stopCaptureLocked() {
        if (captureThread != null) {
            PeerConnectionFactory.stopMediaThread(captureThread);
            captureThread = null;
        }
        if (camera == null) {
            return false;
        }
        closeCamera();
        return true;
    }

    /** Runs on the capture thread. */
    private void captureFrame() {
        CapturerObserver t = target();
        if (t == null) {
            return;
        }
        // Unlike the library, which delivers the camera's preview images, frames here are a
        // synthetic gradient from makePattern; the camera's preview is started but never read.
        VideoFrame frame = new VideoFrame(makePattern(width, height, frameIndex++, mirror), 0, System.nanoTime());
        try {
            t.onFrameCaptured(frame);
        } finally {
            frame.release();
        }
    }

    /** A horizontal gradient moved by shift, flipped left to right when mirrored, on grey chroma. */
    static VideoFrame.I420Buffer makePattern(int width, int height, int shift, boolean mirror) {
        VideoFrame.I420Buffer buffer = new VideoFrame.I420Buffer(width, height);
        byte[] row = new byte[width];
        for (int x = 0; x < width; x++) {
            int source = mirror ? width - 1 - x : x;
            row[x] = (byte) (source * 256 / width + shift * 2);
        }
        byte[] y = buffer.dataY.array();
        for (int line = 0; line < height; line++) {
            System.arraycopy(row, 0, y, line * width, width);
        }
        Arrays.fill(buffer.dataU.array(), (byte) 128);
        Arrays.fill(buffer.dataV.array(), (byte) 128);
        return buffer;
    }
}
