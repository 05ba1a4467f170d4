/*
 * A SurfaceView that starts its own HandlerThread when built; renderFrame posts each incoming
 * frame to that thread, where it is handed straight back to WebRTC with renderFrameDone, so no
 * pixels are drawn in this class. The SurfaceHolder callbacks store the latest surface size.
 * surfaceDestroyed clears the two created/changed flags, which this class only resets, so
 * subclasses can tell a new surface's reports from an old one's. Subclasses queue work on the
 * render thread through postToRenderThread.
 */
package com.qiniu.droid.rtc.renderer.video;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.webrtc.VideoRenderer;

/**
 * Video view with its own render thread. Frames are taken on that thread and handed back with
 * VideoRenderer.renderFrameDone; drawing their pixels is the media engine's renderer.
 */
public class RTCSurfaceView extends SurfaceView implements SurfaceHolder.Callback, VideoRenderer.Callbacks {

    /**
     * Bound to the view's own looper thread, so posted runnables run one at a time, in the order
     * they were posted.
     */
    private Handler renderHandler;
    protected boolean mOnSurfaceCreatedCalled = false;
    protected boolean mOnSurfaceChangedCalled = false;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    public RTCSurfaceView(Context context) {
        super(context);
        init();
    }

    public RTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        HandlerThread renderThread = new HandlerThread("RTCSurfaceView");
        // Started before the Handler is built because getLooper returns null for a thread that is
        // not yet running.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        // Registering this view as the holder's callback is what makes surfaceChanged and
        // surfaceDestroyed below run at all.
        getHolder().addCallback(this);
    }

    protected void postToRenderThread(Runnable runnable) {
        renderHandler.post(runnable);
    }

    @Override
    public void renderFrame(final VideoRenderer.I420Frame frame) {
        postToRenderThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the render thread, so the thread that delivered the frame returns at
                // once; each frame passed to renderFrame is released here once.
                VideoRenderer.renderFrameDone(frame);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Sizes are in pixels as the holder reports them; both stay 0 until the first
        // surfaceChanged.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A new surface reports created and changed again.
        mOnSurfaceCreatedCalled = false;
        mOnSurfaceChangedCalled = false;
    }
}
