/*
 * Called by DelegatingRenderer after the first frame reaches each newly set target.
 */
package com.qiniu.droid.rtc.renderer.video;

public interface FirstFrameListener {
    void onFirstFrame();
}
