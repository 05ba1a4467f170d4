/*
 * Holds the capture, encode and bitrate options, and its setters return this so calls can be
 * chained. The defaults are audio and video on, the hardware codec off, the front camera, 640x480
 * at 20 fps for both preview and encode, 600 kbps video, 32 kbps audio and bitrate bounds of
 * 100..1000 kbps. QNRTCManager reads the audio and video flags when publishing, and the whole
 * object goes to RtcCore and to the QoS publish report.
 */
package com.qiniu.droid.rtc;

/**
 * 音视频配置。Bitrates are in kbps.
 */
public class QNRTCSetting {

    public enum CAMERA_FACING_ID {
        FRONT,
        BACK
    }

    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private boolean hwCodecEnabled = false;
    private CAMERA_FACING_ID cameraID = CAMERA_FACING_ID.FRONT;
    /**
     * Preview and encode use separate QNVideoFormat objects. The getters return these same
     * objects, so changing a returned object's public fields changes the setting.
     */
    private QNVideoFormat videoPreviewFormat = new QNVideoFormat(640, 480, 20);
    private QNVideoFormat videoEncodeFormat = new QNVideoFormat(640, 480, 20);
    /**
     * Each setter stores its value as given and does not check it against the others.
     */
    private int videoBitrate = 600;
    private int audioBitrate = 32;
    private int minBitrate = 100;
    private int maxBitrate = 1000;

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Returning this lets calls chain, for example new
     * QNRTCSetting().setAudioEnabled(false).setVideoBitrate(800).
     */
    public QNRTCSetting setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public QNRTCSetting setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        return this;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public QNRTCSetting setHWCodecEnabled(boolean hwCodecEnabled) {
        this.hwCodecEnabled = hwCodecEnabled;
        return this;
    }

    public CAMERA_FACING_ID getCameraID() {
        return cameraID;
    }

    public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraID) {
        this.cameraID = cameraID;
        return this;
    }

    public QNVideoFormat getVideoPreviewFormat() {
        return videoPreviewFormat;
    }

    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat videoPreviewFormat) {
        this.videoPreviewFormat = videoPreviewFormat;
        return this;
    }

    public QNVideoFormat getVideoEncodeFormat() {
        return videoEncodeFormat;
    }

    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat videoEncodeFormat) {
        this.videoEncodeFormat = videoEncodeFormat;
        return this;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public QNRTCSetting setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
        return this;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public QNRTCSetting setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
        return this;
    }

    public int getMinBitrate() {
        return minBitrate;
    }

    public QNRTCSetting setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
        return this;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public QNRTCSetting setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
        return this;
    }
}
