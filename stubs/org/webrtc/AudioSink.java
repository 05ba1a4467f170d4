// Part of the media-engine stand-in: receiver of an audio track's PCM buffers.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames);
}
