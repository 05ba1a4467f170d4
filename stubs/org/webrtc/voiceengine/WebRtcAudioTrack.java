// Part of the media-engine stand-in: the audio playout's speaker mute switch (stored only).
package org.webrtc.voiceengine;

import org.webrtc.Logging;

public class WebRtcAudioTrack {

    private static volatile boolean speakerMute = false;

    private WebRtcAudioTrack() {
    }

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
        Logging.d("WebRtcAudioTrack", "setSpeakerMute(" + speakerMute + ")");
    }
}
