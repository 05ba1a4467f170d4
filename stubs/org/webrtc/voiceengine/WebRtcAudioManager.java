// Part of the media-engine stand-in: the audio device manager's OpenSL ES switch (stored only).
package org.webrtc.voiceengine;

import org.webrtc.Logging;

public class WebRtcAudioManager {

    private static boolean blacklistDeviceForOpenSLESUsage = false;

    private WebRtcAudioManager() {
    }

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
        Logging.d("WebRtcAudioManager", "setBlacklistDeviceForOpenSLESUsage(" + blacklistDeviceForOpenSLESUsage + ")");
    }
}
