/*
 * Shows the local preview: captured frames reach onFrame through the VideoSink interface and are
 * handed to the view's render thread.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Local preview view: the captured frames arrive here as a VideoSink.
 */
public class QNLocalSurfaceView extends RTCSurfaceView implements VideoSink {

    public QNLocalSurfaceView(Context context) {
        super(context);
    }

    public QNLocalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFrame(final VideoFrame frame) {
        // retain keeps the frame alive across the hop to the render thread; the posted task's
        // release balances it.
        frame.retain();
        postToRenderThread(new Runnable() {
            @Override
            public void run() {
                frame.release();
            }
        });
    }
}
