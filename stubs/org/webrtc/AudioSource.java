// Part of the media-engine stand-in: the microphone, making 10 ms 16-bit PCM buffers (48 kHz mono).
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

public class AudioSource {

    static final int SAMPLE_RATE = 48000;
    static final int FRAMES_PER_BUFFER = SAMPLE_RATE / 100;

    private final CopyOnWriteArrayList<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService thread;
    private long framesMade = 0;

    AudioSource() {
        // Every tick hands a computed 440 Hz tone to the tracks in Java. In WebRTC, AudioSource
        // wraps a native source and audio comes from the device's capture module.
        thread = PeerConnectionFactory.startMediaThread("AudioSource", 10000, new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = makeTone(1, framesMade);
                framesMade += FRAMES_PER_BUFFER;
                for (AudioTrack track : tracks) {
                    track.onData(buffer, 16, SAMPLE_RATE, 1, FRAMES_PER_BUFFER);
                }
            }
        });
    }

    /** 10 ms of a 440 Hz tone, 16-bit little endian, interleaved channels, from the given frame on. */
    static ByteBuffer makeTone(int channels, long firstFrame) {
        ByteBuffer buffer = ByteBuffer.allocate(FRAMES_PER_BUFFER * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FRAMES_PER_BUFFER; i++) {
            short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * (firstFrame + i) / SAMPLE_RATE));
            for (int c = 0; c < channels; c++) {
                buffer.putShort(sample);
            }
        }
        buffer.flip();
        return buffer;
    }

    void addTrack(AudioTrack track) {
        tracks.addIfAbsent(track);
    }

    void removeTrack(AudioTrack track) {
        tracks.remove(track);
    }

    /** Stops the microphone thread. */
    public void dispose() {
        PeerConnectionFactory.stopMediaThread(thread);
        tracks.clear();
    }
}
