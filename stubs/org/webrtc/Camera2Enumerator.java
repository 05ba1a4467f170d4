// Part of the media-engine stand-in: the camera2 support check.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {

    private Camera2Enumerator() {
    }

    /** True when the camera2 service lists a camera whose hardware level is not LEGACY. */
    public static boolean isSupported(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return false;
            }
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera2 check failed: " + e);
        }
        return false;
    }
}
