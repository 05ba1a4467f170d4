/*
 * Opens a camera capturer chosen by the configured facing and forwards switch, torch, focus and
 * mirror requests to it. It also registers itself as the capturer's capture listener. openCamera
 * sets capturer, cameraCount and capturerObserver; each control only logs and returns false, or
 * nothing, while capturer is null. Each captured frame goes to the preview sink when both a local
 * view and a sink are set, then on to the capturer's own observer. The mirror flag is stored here,
 * so it is applied again each time capture starts.
 */
package com.qiniu.droid.rtc.camera;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.renderer.video.ToggleableVideoSink;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * 相机采集管理类
 */
public class CameraManager implements VideoCapturer.CapturerObserver {
    private Context context;
    /**
     * Starts as the value given to the constructor and is replaced by openCamera; a failed open
     * leaves it null.
     */
    private CameraVideoCapturer capturer;
    /**
     * The capturer's own observer, which receives every frame after the preview sink; fetched in
     * openCamera, and in onFrameCaptured if still null.
     */
    private VideoCapturer.CapturerObserver capturerObserver;
    private QNRTCSetting setting;
    private QNLocalSurfaceView localSurfaceView;
    /**
     * Last requested mirror state, kept even while no capturer exists so onCapturerStarted can
     * apply it.
     */
    private boolean mirror = false;
    // 接收采集帧的监听器，本地渲染用
    private ToggleableVideoSink frameListener;
    // 摄像机数量
    private int cameraCount;

    public CameraManager(Context context, CameraVideoCapturer capturer, QNRTCSetting setting) {
        this.context = context;
        this.capturer = capturer;
        this.setting = setting;
    }

    public void setLocalSurfaceView(QNLocalSurfaceView surfaceView) {
        this.localSurfaceView = surfaceView;
    }

    public void setFrameListener(ToggleableVideoSink frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Camera2 support is only logged. Returns null when no device exists or none matches the
     * configured facing. Otherwise it returns the capturer, which the caller uses to build a video
     * source.
     */
    public CameraVideoCapturer openCamera() {
        Logging.i("CameraManager", "Creating capture using camera2: " + isCamera2Supported());
        // Camera1 is always used for capturing.
        capturer = createCapturer(new Camera1Enumerator(true));
        if (capturer == null) {
            Logging.e("CameraManager", "Failed to open camera");
            return null;
        }
        // Registering this object routes start events and frames through onCapturerStarted and
        // onFrameCaptured.
        capturer.setCaptureListener(this);
        capturerObserver = capturer.getCapturerObserver();
        return capturer;
    }

    public void switchCamera(QNCameraSwitchResultCallback resultCallback) {
        doSwitchCamera(resultCallback);
    }

    public boolean turnLightOn() {
        if (capturer == null) {
            Logging.e("CameraManager", "turnLightOn Error: video capture is null");
            return false;
        }
        return capturer.turnLight(true);
    }

    public boolean turnLightOff() {
        if (capturer == null) {
            Logging.e("CameraManager", "turnLightOff Error: video capture is null");
            return false;
        }
        return capturer.turnLight(false);
    }

    public void manualFocus(float x, float y, int focusWidth, int focusHeight) {
        if (capturer == null) {
            Logging.e("CameraManager", "manualFocus Error: video capture is null");
            return;
        }
        capturer.manualFocus(x, y, focusWidth, focusHeight);
    }

    public void setMirror(boolean mirror) {
        // Stored before the null check so the value survives until a capturer exists and starts.
        this.mirror = mirror;
        if (capturer == null) {
            return;
        }
        capturer.setMirror(mirror);
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(context);
    }

    private void doSwitchCamera(final QNCameraSwitchResultCallback resultCallback) {
        // Both early returns report the failure to the result callback.
        if (capturer == null) {
            Logging.e("CameraManager", "Failed to switch camera. video capture is null");
            if (resultCallback != null) {
                resultCallback.onCameraSwitchError("video capture is null");
            }
            return;
        } else if (cameraCount < 2) {
            Logging.e("CameraManager", "Failed to switch camera. The number of camera is less than 2");
            if (resultCallback != null) {
                resultCallback.onCameraSwitchError("The number of camera is less than 2");
            }
            return;
        }
        Logging.i("CameraManager", "Switch camera");
        // Adapts the library's switch handler to the caller's callback, skipping either result
        // when no callback was given.
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                if (resultCallback != null) {
                    resultCallback.onCameraSwitchDone(b);
                }
            }

            @Override
            public void onCameraSwitchError(String s) {
                if (resultCallback != null) {
                    resultCallback.onCameraSwitchError(s);
                }
            }
        });
    }

    /**
     * With exactly one camera it is used whatever its facing. Otherwise FRONT matches front-facing
     * names, and any other setting matches every name that is not front-facing.
     */
    private boolean shouldUseCamera(CameraEnumerator enumerator, String cameraName) {
        // Only one camera available, use it.
        if (cameraCount == 1) {
            return true;
        }
        if (setting.getCameraID() == QNRTCSetting.CAMERA_FACING_ID.FRONT) {
            return enumerator.isFrontFacing(cameraName);
        } else {
            return !enumerator.isFrontFacing(cameraName);
        }
    }

    /**
     * Records the device count, which shouldUseCamera and doSwitchCamera read, then returns the
     * first matching device whose capturer can be created. Returns null with no devices or no
     * match, e.g. FRONT requested where both of two cameras face back.
     */
    private CameraVideoCapturer createCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // Must be set before the loop because shouldUseCamera reads it for each device.
        cameraCount = deviceNames.length;
        if (cameraCount == 0) {
            Logging.e("CameraManager", "Error: no camera!");
            return null;
        }

        Logging.d("CameraManager", "Looking for cameras.");
        for (String deviceName : deviceNames) {
            if (shouldUseCamera(enumerator, deviceName)) {
                Logging.i("CameraManager", "Creating camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Reapplies the stored mirror state on every start, whatever the success flag says.
     */
    @Override
    public void onCapturerStarted(boolean success) {
        setMirror(mirror);
    }

    @Override
    public void onCapturerStopped() {

    }

    /**
     * Frames are handled only through onFrameCaptured; the byte-buffer and texture callbacks do
     * nothing here.
     */
    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {

    }

    @Override
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {

    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Without a local view, frames skip the preview but still go to the capturer observer.
        if (localSurfaceView != null) {
            if (frameListener != null) {
                frameListener.onFrame(frame);
            }
        }
        // Fetched again here when openCamera stored no observer.
        if (capturerObserver == null)
            capturerObserver = capturer.getCapturerObserver();
        // The preview sink always sees a frame before the capturer's observer does.
        capturerObserver.onFrameCaptured(frame);
    }
}
