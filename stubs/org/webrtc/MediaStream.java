// Part of the media-engine stand-in: a labelled group of audio and video tracks.
package org.webrtc;

import java.util.LinkedList;

/**
 * Groups audio and video tracks under a label; dispose empties both lists and disposes each track.
 */
public class MediaStream {

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /** Disposes the tracks too. */
    public void dispose() {
        while (!audioTracks.isEmpty()) {
            audioTracks.removeFirst().dispose();
        }
        while (!videoTracks.isEmpty()) {
            videoTracks.removeFirst().dispose();
        }
    }

    @Override
    public String toString() {
        return "[" + label + ":A" + audioTracks.size() + ":V" + videoTracks.size() + "]";
    }
}
