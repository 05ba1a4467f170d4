/*
 * Checks which Android camera CameraManager opens, using Robolectric's ShadowCamera to register
 * fake cameras with a chosen facing. Each case registers cameras, builds a manager from a
 * QNRTCSetting, opens a capturer, runs it once, and reads back the id of the last camera the
 * shadow saw opened. With no cameras registered, openCamera returns null instead of a capturer.
 */
package com.qiniu.droid.rtc.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCSetting.CAMERA_FACING_ID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.CameraVideoCapturer;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    /**
     * Registers a fake camera under the given id, so camera info lookups for that id report this
     * facing.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Opens a camera with the given facing setting and returns the id of the android camera it started. */
    private static int openedCamera(CAMERA_FACING_ID facing) throws InterruptedException {
        CameraManager manager = new CameraManager(RuntimeEnvironment.getApplication(), null,
                new QNRTCSetting().setCameraID(facing));
        CameraVideoCapturer capturer = manager.openCamera();
        assertNotNull(capturer);
        capturer.startCapture(320, 240, 15);
        // Stopping and disposing before the id is read leaves no camera held, so a second call in
        // the same test can open another one.
        capturer.stopCapture();
        capturer.dispose();
        return ShadowCamera.getLastOpenedCameraId();
    }

    @Test
    public void facingComesFromTheSetting() throws InterruptedException {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Two calls in one test: FRONT gives id 1 and BACK gives id 0, matching the facings
        // registered above.
        assertEquals(1, openedCamera(CAMERA_FACING_ID.FRONT));
        assertEquals(0, openedCamera(CAMERA_FACING_ID.BACK));
    }

    @Test
    public void theOnlyCameraIsTakenWhateverItsFacing() throws InterruptedException {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With one back camera only, asking for FRONT still opens camera 0 rather than failing.
        assertEquals(0, openedCamera(CAMERA_FACING_ID.FRONT));
    }

    @Test
    public void noCameraGivesNull() {
        CameraManager manager = new CameraManager(RuntimeEnvironment.getApplication(), null, new QNRTCSetting());
        assertNull(manager.openCamera());
    }
}
