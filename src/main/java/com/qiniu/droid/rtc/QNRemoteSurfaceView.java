/*
 * Shows remote video and, when a callback is set, reports surface and frame events to it. Each
 * frame goes to the superclass renderer. When a callback exists, a task is first posted to the
 * render thread. The first time that task runs, it reports surface creation and the current size.
 * Every run then passes the frame to the callback. Surface destruction is reported only after the
 * superclass has handled it.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;

import org.webrtc.Logging;
import org.webrtc.VideoRenderer;

public class QNRemoteSurfaceView extends RTCSurfaceView {

    private static final String TAG = "QNRemoteSurfaceView";

    /**
     * Null means frames and surface events are not forwarded; it may be replaced or cleared at any
     * time.
     */
    private QNRemoteVideoCallback mRemoteVideoCallback;

    public QNRemoteSurfaceView(Context context) {
        super(context);
    }

    public QNRemoteSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Posted render tasks read this field when they run, not when they were posted, so a later
     * change applies to frames already queued.
     */
    public void setRemoteVideoCallback(QNRemoteVideoCallback remoteVideoCallback) {
        mRemoteVideoCallback = remoteVideoCallback;
        Logging.d(TAG, "setRemoteVideoCallback");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        if (mRemoteVideoCallback != null) {
            mRemoteVideoCallback.onSurfaceDestroyed();
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (mRemoteVideoCallback != null) {
            // The callback methods run on the render thread rather than on the thread that
            // delivered the frame.
            postToRenderThread(new Runnable() {
                @Override
                public void run() {
                    // Read once: the callback may have been cleared since this was posted.
                    QNRemoteVideoCallback callback = mRemoteVideoCallback;
                    if (callback == null) {
                        return;
                    }
                    // Each flag is set before its callback runs, so creation and size are reported
                    // once, ahead of the first onRenderingFrame.
                    if (!mOnSurfaceCreatedCalled) {
                        mOnSurfaceCreatedCalled = true;
                        callback.onSurfaceCreated();
                    }
                    if (!mOnSurfaceChangedCalled) {
                        mOnSurfaceChangedCalled = true;
                        callback.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
                    }
                    callback.onRenderingFrame(frame);
                }
            });
        }
        // The frame reaches the superclass whether or not a callback exists; the callback task is
        // queued before this call.
        super.renderFrame(frame);
    }
}
