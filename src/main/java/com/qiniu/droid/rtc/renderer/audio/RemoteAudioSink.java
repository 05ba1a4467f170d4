/*
 * Passes each remote PCM buffer to the callback, tagged with the peer id, together with its size
 * in bytes; if the callback is null, the data is dropped.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNRemoteAudioCallback;

import java.nio.ByteBuffer;

import org.webrtc.AudioSink;

/**
 * Collects remote PCM data and passes it to the user's callback.
 */
public class RemoteAudioSink implements AudioSink {

    private String peerId;
    QNRemoteAudioCallback callback;

    public RemoteAudioSink(String peerId, QNRemoteAudioCallback callback) {
        this.peerId = peerId;
        this.callback = callback;
    }

    @Override
    public void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate,
                                int numberOfChannels, int numberOfFrames) {
        if (callback != null) {
            // Bytes = channels × frames × bits / 8; for example, 2 channels × 480 frames × 16 bits
            // / 8 = 1920 bytes.
            int bufferSize = numberOfChannels * numberOfFrames * bitsPerSample / 8;
            callback.onData(peerId, audioData, bufferSize, bitsPerSample, sampleRate, numberOfChannels);
        }
    }
}
