/*
 * Reports how a camera switch ended: the new facing on success, or a message on failure.
 */
package com.qiniu.droid.rtc;

public interface QNCameraSwitchResultCallback {
    /**
     * @param isFrontCamera 切换后是否为前置摄像头
     */
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorMessage);
}
