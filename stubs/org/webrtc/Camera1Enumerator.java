// Part of the media-engine stand-in: the cameras of android.hardware.Camera, named "Camera <index>".
package org.webrtc;

import android.hardware.Camera;

/**
 * Names cameras "Camera <index>", unlike the library, whose names also give facing and
 * orientation; createCapturer ignores eventsHandler, which the library passes to its capturer.
 */
public class Camera1Enumerator implements CameraEnumerator {

    private static final String NAME_PREFIX = "Camera ";

    /** captureToTexture is accepted and ignored: there is no GL here, frames are always I420. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = NAME_PREFIX + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return isFrontFacing(indexOf(deviceName));
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        int index = indexOf(deviceName);
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            Logging.e("Camera1Enumerator", "No camera named " + deviceName);
            return null;
        }
        return new Camera1Capturer(index);
    }

    static boolean isFrontFacing(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int indexOf(String deviceName) {
        if (deviceName == null || !deviceName.startsWith(NAME_PREFIX)) {
            return -1;
        }
        try {
            return Integer.parseInt(deviceName.substring(NAME_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
