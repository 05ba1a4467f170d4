package com.qiniu.droid.rtc.core;

/**
 * Baselines of the previous statistics sample of one PeerSession.
 */
class StatsState {
    long lastTime;
    long lastVideoBytes;
    long lastAudioBytes;
    long lastVideoPackets;
    long lastAudioPackets;
    long lastVideoPacketsLost;
    long lastAudioPacketsLost;
}
