// Part of the media-engine stand-in: an audio track passing PCM buffers to sinks and peer connections.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {

    private final AudioSource source;
    private final CopyOnWriteArrayList<AudioSink> sinks = new CopyOnWriteArrayList<>();

    /** source is null for a remote track, which its peer connection feeds. */
    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addSink(AudioSink sink) {
        sinks.addIfAbsent(sink);
    }

    /** Runs on the thread that made the buffer; does nothing while disabled. */
    void onData(ByteBuffer data, int bitsPerSample, int sampleRate, int channels, int frames) {
        if (!enabled()) {
            return;
        }
        for (AudioSink sink : sinks) {
            sink.onData(data.duplicate(), bitsPerSample, sampleRate, channels, frames);
        }
        for (PeerConnection pc : senders) {
            pc.onAudioSent(this, data.remaining());
        }
    }

    @Override
    public void dispose() {
        if (source != null) {
            source.removeTrack(this);
        }
        sinks.clear();
        super.dispose();
    }
}
