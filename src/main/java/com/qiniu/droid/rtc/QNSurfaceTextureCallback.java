/*
 * Declares surface lifecycle notifications: creation, a size change with width and height, and
 * destruction.
 */
package com.qiniu.droid.rtc;

public interface QNSurfaceTextureCallback {

    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();
}
