/*
 * Holds one user's video and audio statistics as public fields and formats them as a single log
 * line.
 */
package com.qiniu.droid.rtc;

public class QNStatisticsReport {
    public String userId;
    public int videoBitrate;
    public int videoPacketLostRate;
    public int frameRate;
    public int width;
    public int height;
    public int audioBitrate;
    public int audioPacketLostRate;

    @Override
    public String toString() {
        // Produces "userId: [videoBitrate,videoPacketLostRate,frameRate,width,height],
        // [audioBitrate,audioPacketLostRate]", e.g. "u1: [500,2,30,640,480], [64,0]".
        StringBuilder sb = new StringBuilder();
        sb.append(userId);
        sb.append(": ");
        sb.append("[");
        sb.append(videoBitrate).append(",");
        sb.append(videoPacketLostRate).append(",");
        sb.append(frameRate).append(",");
        sb.append(width).append(",");
        sb.append(height);
        sb.append("]");
        sb.append(", ");
        sb.append("[");
        sb.append(audioBitrate).append(",");
        sb.append(audioPacketLostRate);
        sb.append("]");
        return sb.toString();
    }
}
