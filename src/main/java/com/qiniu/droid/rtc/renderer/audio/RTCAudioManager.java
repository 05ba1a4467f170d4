package com.qiniu.droid.rtc.renderer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.qiniu.droid.rtc.util.RTCUtils;

import java.util.HashSet;
import java.util.Set;

import org.webrtc.Logging;
import org.webrtc.ThreadUtils;

/**
 * Routes call audio among speaker, earpiece, wired headset and Bluetooth. The constructor, start
 * and stop must run on the main thread. States go INITIALIZED in the constructor, RUNNING in
 * start, then UNINITIALIZED in stop. start() refuses UNINITIALIZED, so an instance cannot be
 * started again after stop().
 */
public class RTCAudioManager {
    public enum AudioManagerState {
        UNINITIALIZED,
        INITIALIZED,
        RUNNING
    }

    private static final AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;

    private final Context context;

    private AudioManager audioManager;
    private AudioManagerState state = AudioManagerState.UNINITIALIZED;

    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    private boolean hasWiredHeadset = false;

    // Handles all tasks related to Bluetooth headset devices.
    private final BluetoothDetector bluetoothDetector;
    private AudioDevice selectedDevice;
    private ProximitySensor proximitySensor = null;

    private Set<AudioDevice> availableDevices = new HashSet<AudioDevice>();

    // Broadcast receiver for wired headset intent broadcasts.
    private BroadcastReceiver wiredHeadsetReceiver;

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    public synchronized void start() {
        ThreadUtils.checkIsOnMainThread();

        if (state == AudioManagerState.UNINITIALIZED) {
            Logging.e("RTCAudioManager", "Error: please initialize first");
            return;
        }

        if (state == AudioManagerState.RUNNING) {
            Logging.e("RTCAudioManager", "AudioManager is already active");
            return;
        }

        // everything is ok
        Logging.d("RTCAudioManager", "AudioManager starting...");
        state = AudioManagerState.RUNNING;

        // Store current audio state so we can restore it when stop() is called.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        hasWiredHeadset = detectWiredHeadset();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        selectedDevice = AudioDevice.NONE;
        setMicrophoneMute(false);
        availableDevices.clear();

        bluetoothDetector.start();
        proximitySensor.start();
        updateDeviceState(); // this will set speakerphone

        // Register receiver for broadcast intents related to adding/removing a
        // wired headset.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Logging.d("RTCAudioManager", "AudioManager started");
    }

    public synchronized void stop() {
        Logging.d("RTCAudioManager", "AudioManager stop");
        ThreadUtils.checkIsOnMainThread();

        if (state != AudioManagerState.RUNNING) {
            Logging.e("RTCAudioManager", "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        state = AudioManagerState.UNINITIALIZED;

        // Unregistering a receiver that is not registered throws. The RUNNING check above ensures
        // start() registered it.
        unregisterReceiver(wiredHeadsetReceiver);

        bluetoothDetector.stop();

        // Puts back the speaker, mute and mode values saved in start().
        setSpeakerphone(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);

        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }
        Logging.d("RTCAudioManager", "AudioManager stopped");
    }

    public void updateDeviceState() {
        ThreadUtils.checkIsOnMainThread();

        // Update the set of available audio devices.
        if (bluetoothDetector.getState() == BluetoothState.HEADSET_UNAVAILABLE || bluetoothDetector.getState() == BluetoothState.SCO_DISCONNECTING) {
            // The Bluetooth headset is gone or disconnecting; refresh the
            // Bluetooth device state.
            bluetoothDetector.updateDevice();
        }

        Set<AudioDevice> newAudioDevices = new HashSet<AudioDevice>();

        // Bluetooth is listed while SCO is connected or connecting, or when a headset is only
        // available.
        if (bluetoothDetector.getState() == BluetoothState.SCO_CONNECTED || bluetoothDetector.getState() == BluetoothState.SCO_CONNECTING || bluetoothDetector.getState() == BluetoothState.HEADSET_AVAILABLE) {
            newAudioDevices.add(AudioDevice.BLUETOOTH);
        }

        if (hasWiredHeadset) {
            // If a wired headset is connected, then it is the only possible option.
            newAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            // No wired headset, hence the audio-device list can contain
            // speaker phone (on a tablet), or
            // speaker phone and earpiece (on mobile phone).
            newAudioDevices.add(AudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                newAudioDevices.add(AudioDevice.EARPIECE);
            }
        }

        // Set to true if the device list has changed.
        boolean audioDeviceSetUpdated = !availableDevices.equals(newAudioDevices);

        availableDevices = newAudioDevices;

        // Update the existing audio device selection to include a newly connected device.
        boolean audioDeviceAvailable = bluetoothDetector.getState() == BluetoothState.HEADSET_AVAILABLE;
        boolean audioDeviceConnected = bluetoothDetector.getState() == BluetoothState.SCO_CONNECTED || bluetoothDetector.getState() == BluetoothState.SCO_CONNECTING;

        if (audioDeviceConnected) {
            // Bluetooth SCO is connected or connecting: keep it and
            // refresh the Bluetooth device state.
            bluetoothDetector.updateDevice();
        } else {
            if (audioDeviceAvailable) {
                if (!bluetoothDetector.startScoAudio()) {
                    // SCO audio could not be started, so remove Bluetooth
                    // from the available devices.
                    availableDevices.remove(AudioDevice.BLUETOOTH);
                    audioDeviceSetUpdated = true;
                }
            }
        }

        // Update selected audio device.
        AudioDevice newAudioDevice = defaultAudioDevice;

        if (bluetoothDetector.getState() == BluetoothState.SCO_CONNECTED) {
            // If a Bluetooth is connected, then it should be used as output audio device.
            newAudioDevice = AudioDevice.BLUETOOTH;
        } else if (hasWiredHeadset) {
            // If a wired headset is connected, but Bluetooth is not, then wired headset is used as
            // audio device.
            newAudioDevice = AudioDevice.WIRED_HEADSET;
        }

        // Update selected audio device.
        if (newAudioDevice != selectedDevice || audioDeviceSetUpdated) {
            setDevice(newAudioDevice);
        }
        Logging.d("RTCAudioManager", "update AudioDevice state done");
    }

    private RTCAudioManager(Context context) {
        ThreadUtils.checkIsOnMainThread();
        this.context = context;

        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        bluetoothDetector = BluetoothDetector.create(context, this);
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        state = AudioManagerState.INITIALIZED;

        // Only used when speaker and earpiece are the sole choices. See updateDefaultDevice.
        proximitySensor = ProximitySensor.create(context, new Runnable() {
            // Called each time the proximity sensor state changes.
            @Override
            public void run() {
                updateDefaultDevice();
            }
        });

        Logging.i("RTCAudioManager", "Default AudioDevice: " + defaultAudioDevice);
    }

    private void updateDefaultDevice() {
        // Proximity switching applies only when exactly speaker and earpiece are available, that
        // is, with no wired headset or Bluetooth.
        if (availableDevices.size() == 2 && availableDevices.contains(AudioDevice.EARPIECE) && availableDevices.contains(AudioDevice.SPEAKER_PHONE)) {
            // Use the earpiece when the sensor reports near, else the speaker phone.
            if (proximitySensor.isNear()) {
                setDevice(AudioDevice.EARPIECE);
            } else {
                setDevice(AudioDevice.SPEAKER_PHONE);
            }
        }
    }

    private void setDevice(AudioDevice device) {
        Logging.i("RTCAudioManager", "setAudioDeviceInternal(device=" + device + ")");

        RTCUtils.assertIsTrue(availableDevices.contains(device));

        // NONE leaves selectedDevice unchanged.
        if (device == AudioDevice.NONE) {
            Logging.e("RTCAudioManager", "Invalid audio device selection");
            return;
        }

        // Any device other than the speaker turns the speakerphone off. Earpiece, headset and
        // Bluetooth routing depend on this.
        setSpeakerphone(device == AudioDevice.SPEAKER_PHONE);
        selectedDevice = device;
    }

    /** Sets the speakerphone state if it differs from the current one. */
    private void setSpeakerphone(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    private void setMicrophoneMute(boolean on) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    private boolean hasEarpiece() {
        // Earpiece presence is inferred from telephony support. Devices without it, such as
        // tablets, get the speaker only.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Checks whether a wired headset or a USB audio device is connected.
     */
    private boolean detectWiredHeadset() {
        // Below API 23 only isWiredHeadsetOn exists. From API 23, getDevices also lets a USB audio
        // device count as a wired headset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logging.d("RTCAudioManager", "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logging.d("RTCAudioManager", "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    // Registers a broadcast receiver with the context.
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    // Unregisters a broadcast receiver from the context.
    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Registered without a handler, so it runs on the main thread, which updateDeviceState
     * requires.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The headset plug broadcast sends 1 for plugged. 0 or a missing extra counts as
            // unplugged.
            int state = intent.getIntExtra("state", 0);
            hasWiredHeadset = (state == 1);
            updateDeviceState();
        }
    }
}
