package com.qiniu.droid.rtc.renderer.audio;

/** The audio output devices RTCAudioManager routes among. */
public enum AudioDevice {
    SPEAKER_PHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH,
    NONE
}
