/*
 * Builds and owns the local capture pipeline: a camera capturer obtained through CameraManager, a
 * video source and track, an audio source and track, and the local stream holding both tracks.
 * createLocalStream uses audioConstraints from initConstraints, plus the capturer and video source
 * from initVideo. It refuses to run when video is enabled but no capturer was opened. Capture
 * start, mute changes, camera switches and remote renderer attachment are posted to a private
 * worker thread and run in posting order. Torch, focus, mirror and preview-view calls run on the
 * caller's thread. release stops the worker and disposes what was built.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.camera.CameraManager;
import com.qiniu.droid.rtc.renderer.video.RendererManager;
import com.qiniu.droid.rtc.renderer.video.ToggleableVideoSink;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * MediaManager 的核心类，提供了本地音视频采集相关的操作。
 */
final class MediaManagerCore {
    // 视频帧捕获类。
    private CameraVideoCapturer capturer;
    /**
     * Created in the constructor while capturer is still null; openCamera, called from initVideo,
     * supplies the real capturer.
     */
    private CameraManager cameraManager;
    /**
     * When null, initVideo and createLocalStream log and return without building anything.
     */
    private PeerConnectionFactory factory;
    // 视频采集是否已停止。
    private boolean capturerStopped;
    // 音频源对象。
    private AudioSource audioSource;
    // 视频源对象。
    private VideoSource videoSource;
    // 本地多媒体流对象。
    private MediaStream localStream;
    // 音视频配置信息。
    private QNRTCSetting setting;
    // 音频约束类
    private MediaConstraints audioConstraints;
    // sdp约束类
    private MediaConstraints sdpConstraints;
    // 远端视频渲染关联类
    private RendererManager rendererAttacher;
    // 音轨
    private AudioTrack audioTrack;
    // 视轨
    private VideoTrack videoTrack;
    // 任务 handler。
    private Handler handler;

    /**
     * Starts a dedicated HandlerThread whose looper runs posted tasks one at a time until release
     * quits it.
     */
    public MediaManagerCore(Context context, QNRTCSetting setting, PeerConnectionFactory factory) {
        this.setting = setting;
        this.localStream = null;
        this.factory = factory;
        // capturer is still null here; CameraManager replaces it when the camera is opened.
        cameraManager = new CameraManager(context, capturer, setting);
        rendererAttacher = new RendererManager();
        // Create worker thread.
        HandlerThread workerThread = new HandlerThread("MediaManagerCore");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * createLocalStream later passes audioConstraints to the audio source, so this must run first
     * when audio is enabled.
     */
    public void initConstraints(boolean audioEnabled, boolean videoEnabled) {

        sdpConstraints = new MediaConstraints();

        audioConstraints = new MediaConstraints();

    }

    public MediaConstraints getSdpConstraints() {
        return sdpConstraints;
    }

    /**
     * 用来创建sdp offer的约束
     * @param enableAudio 是否处理音频数据
     * @param enableVideo 是否处理视频数据
     * @return 约束类
     */
    public MediaConstraints createOfferConstraints(boolean enableAudio, boolean enableVideo) {
        // Builds a new object on each call, independent of sdpConstraints. For example, (true,
        // false) gives mandatory OfferToReceiveAudio=true and OfferToReceiveVideo=false, plus
        // optional DtlsSrtpKeyAgreement=true.
        Logging.d("MediaManagerCore", "sdp: audio = " + enableAudio + ", video = " + enableVideo);
        MediaConstraints offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", enableAudio ? "true" : "false"));
        offerConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", enableVideo ? "true" : "false"));
        offerConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return offerConstraints;
    }

    public MediaStream getLocalStream() {
        return localStream;
    }

    /**
     * 开启视频采集。
     */
    public void startCaptureAsync() {
        // Returns at once; capture starts on the worker after any tasks posted earlier.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startVideoCapture();
            }
        });
    }

    /**
     * 初始化视频相关
     */
    public void initVideo(EglBase.Context sharedContext, final ToggleableVideoSink frameListener) {
        // Returns early on a null factory.
        if (factory == null) {
            Logging.e("MediaManagerCore", "Peerconnection mFactory is not created");
            return;
        }

        // The shared EGL context is passed as both the local and the remote context for hardware
        // video acceleration.
        if (setting.isVideoEnabled()) {
            factory.setVideoHwAccelerationOptions(sharedContext, sharedContext);
        }
        if (setting.isVideoEnabled()) {
            capturer = cameraManager.openCamera();
            if (capturer == null) {
                Logging.e("MediaManagerCore", "Error while opening camera");
                // Returning here leaves capturer null, so createLocalStream will refuse to build
                // the stream.
                return;
            }
            QNVideoFormat format = setting.getVideoEncodeFormat();
            videoSource = factory.createVideoSource(capturer);
            // The camera captures at the preview format, while the source scales its output to the
            // encode format. For example, a 1280x720 at 30 preview and a 640x480 at 15 encode
            // format give 640x480 frames at 15 fps downstream.
            videoSource.adaptOutputFormat(format.width, format.height, format.frameRate);
            // The sink receives frames only once a local view has also been set through
            // setLocalSurfaceView.
            cameraManager.setFrameListener(frameListener);
        }
    }

    public void createLocalStream() {
        if (factory == null) {
            Logging.e("MediaManagerCore", "Peerconnection mFactory is not created");
            return;
        }
        // With video disabled no capturer is needed, and the stream gets audio alone.
        if (setting.isVideoEnabled() && capturer == null) {
            Logging.e("MediaManagerCore", "Error while opening camera");
            return;
        }

        localStream = factory.createLocalMediaStream("ARDAMS");
        // Set default video track enabled or disabled.
        if (setting.isVideoEnabled()) {
            videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            videoTrack.setEnabled(setting.isVideoEnabled());
            localStream.addTrack(videoTrack);
        }
        // The audio source is created only here, so release disposes one only when audio was
        // enabled.
        if (setting.isAudioEnabled()) {
            audioSource = factory.createAudioSource(audioConstraints);
            audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            localStream.addTrack(audioTrack);
        }
    }

    /**
     * Attach VideoRenderer.Callbacks to the stream on the worker thread.
     * @param renderer render view
     * @param stream remote mediastream
     */
    public void attachRemoteRenderer(VideoRenderer.Callbacks renderer, MediaStream stream) {
        Logging.d("MediaManagerCore", "Schedule attaching VideoRenderer to remote stream (" + stream + ")");
        // The attacher runnable is built now but runs on the worker thread, after any earlier
        // posted task.
        handler.post(rendererAttacher.createAttacher(renderer, stream));
    }

    /**
     * 设置静音视频
     *
     * @param isMute 是否静音
     */
    public void muteVideo(final boolean isMute) {
        // Disabling keeps the track in the stream; the task does nothing if the video track was
        // never created.
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyVideoMute(isMute);
            }
        });
    }

    /**
     * 设置静音音频
     *
     * @param isMute 是否静音
     */
    public void muteAudio(final boolean isMute) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyAudioMute(isMute);
            }
        });
    }

    /**
     * 切换摄像头
     *
     * @param resultCallback 切换摄像头回调
     */
    public void switchCamera(final QNCameraSwitchResultCallback resultCallback) {
        // Runs on the worker thread, so the switch follows any capture start posted before it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraManager.switchCamera(resultCallback);
            }
        });
    }

    /**
     * Unlike switchCamera, this runs on the caller's thread and returns false when no capturer is
     * open.
     */
    public boolean turnLightOn() {
        if (cameraManager == null) {
            return false;
        }
        return cameraManager.turnLightOn();
    }

    public boolean turnLightOff() {
        if (cameraManager == null) {
            return false;
        }
        return cameraManager.turnLightOff();
    }

    public void manualFocus(float touchX, float touchY, int focusWidth, int focusHeight) {
        if (cameraManager == null) {
            Logging.w("MediaManagerCore", "manualFocus error: mCameraManager is null, please initialize first!");
            return;
        }
        cameraManager.manualFocus(touchX, touchY, focusWidth, focusHeight);
    }

    /**
     * 设置是否镜像
     *
     * @param isMirror 是否镜像
     */
    public void setMirror(boolean isMirror) {
        if (cameraManager == null) {
            Logging.w("MediaManagerCore", "setMirror error: mCameraManager is null, please initialize first!");
            return;
        }
        cameraManager.setMirror(isMirror);
    }

    /**
     * 释放资源并结束 worker 线程。
     */
    public void release() {
        // Quitting first drops any queued tasks and stops new ones from running. Then the stream,
        // the audio source, the capturer (stopped before disposal) and the video source are
        // released. Each field is nulled, so a second call skips it.
        handler.getLooper().quit();
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
            Logging.i("MediaManagerCore", "MediaStream closed");
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
            Logging.i("MediaManagerCore", "AudioSource closed");
        }
        if (capturer != null) {
            stopVideoCapture();
            capturer.dispose();
            capturer = null;
            Logging.i("MediaManagerCore", "VideoCapturer closed");
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
            Logging.i("MediaManagerCore", "VideoSource closed");
        }
    }

    /**
     * 设置本地视频采集后预览的显示窗口。
     *
     * @param qnLocalSurfaceView 本地预览显示窗口
     */
    public void setLocalSurfaceView(QNLocalSurfaceView qnLocalSurfaceView) {
        if (cameraManager == null) {
            Logging.e("MediaManagerCore", "Error: CameraManager is null!");
            return;
        }
        cameraManager.setLocalSurfaceView(qnLocalSurfaceView);
    }

    /**
     * 开始视频捕获采集
     */
    private void startVideoCapture() {
        // Uses the preview format, not the encode format. Does nothing when no capturer exists,
        // because video is disabled or the camera failed to open.
        if (videoSource != null && capturerStopped) {
            capturerStopped = false;
        }
        if (capturer != null && setting != null) {
            Logging.i("MediaManagerCore", "Start video capture.");
            QNVideoFormat format = setting.getVideoPreviewFormat();
            capturer.startCapture(format.width, format.height, format.frameRate);
            capturerStopped = false;
        }
    }

    /**
     * 请求 capturer 停止视频捕获采集。
     */
    private void stopVideoCapture() {
        // capturerStopped keeps capture from being stopped twice. If stopCapture throws
        // InterruptedException, it is caught and capture is still marked stopped.
        if (capturer != null && !capturerStopped) {
            Logging.i("MediaManagerCore", "Stop video capture.");
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
            }
            capturerStopped = true;
        }
    }

    /**
     * 根据静音状态启用或禁用视频轨。
     *
     * @param mute 视频是否静音
     */
    private void applyVideoMute(boolean mute) {
        // Null when video was disabled or the stream was never created, in which case mute is
        // ignored.
        if (videoTrack != null) {
            videoTrack.setEnabled(!mute);
        }
    }

    /**
     * 根据静音状态启用或禁用音轨。
     *
     * @param mute 音频是否静音
     */
    private void applyAudioMute(boolean mute) {
        // Null when audio was disabled or the stream was never created.
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

}
