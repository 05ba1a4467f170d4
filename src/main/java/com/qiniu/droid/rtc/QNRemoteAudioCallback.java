package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * Receives the decoded PCM data of a remote user, one buffer at a time.
 */
public interface QNRemoteAudioCallback {
    /**
     * @param size byte count of audioData
     */
    void onData(String userId, ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels);
}
