package com.qiniu.droid.rtc.renderer.audio;

/** States of the Bluetooth headset and its SCO audio link, as BluetoothDetector follows them. */
public enum BluetoothState {
    // No headset connected, or Bluetooth not usable.
    HEADSET_UNAVAILABLE,
    // A headset is connected; SCO audio is off.
    HEADSET_AVAILABLE,
    // SCO audio is being stopped.
    SCO_DISCONNECTING,
    // SCO audio was asked for and is not up yet.
    SCO_CONNECTING,
    // SCO audio is up: call audio goes to the headset.
    SCO_CONNECTED
}
