/*
 * Extends the surface lifecycle callbacks with a hook receiving each remote I420 frame.
 */
package com.qiniu.droid.rtc;

import org.webrtc.VideoRenderer;

public interface QNRemoteVideoCallback extends QNSurfaceTextureCallback{
    void onRenderingFrame(VideoRenderer.I420Frame frame);
}
