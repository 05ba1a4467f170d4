package com.qiniu.droid.rtc;

/**
 * A video size and frame rate, used for the preview (capture) and the encode format.
 */
public class QNVideoFormat {
    public int width;
    public int height;
    public int frameRate;

    public QNVideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
