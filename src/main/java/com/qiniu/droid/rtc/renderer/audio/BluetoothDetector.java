/*
 * Tracks one Bluetooth headset and its SCO audio link as a small state machine. The state moves
 * from HEADSET_UNAVAILABLE to HEADSET_AVAILABLE when the profile proxy or a connection broadcast
 * shows a headset, and startScoAudio moves it to SCO_CONNECTING. The audio-connected broadcast
 * moves it to SCO_CONNECTED, and stopScoAudio moves it to SCO_DISCONNECTING until an
 * audio-disconnected broadcast or updateDevice returns it to HEADSET_AVAILABLE. Broadcasts come on
 * the main thread and proxy callbacks are posted there, so all of this state is kept on one
 * thread. The started flag gates every entry point, and stop undoes what start set up.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.List;

import org.webrtc.Logging;

/**
 * Follows a Bluetooth headset through the HEADSET profile proxy and the headset's connection and
 * SCO audio broadcasts, starts and stops SCO audio, and calls
 * RTCAudioManager.updateDeviceState on the main thread after each state change. start and stop
 * run on the main thread.
 */
public class BluetoothDetector {
    private static final String TAG = "BluetoothDetector";

    private final Context context;
    private final RTCAudioManager rtcAudioManager;
    private final AudioManager audioManager;
    private final BluetoothAdapter adapter;
    /**
     * Moves the profile-proxy callbacks onto the main thread, where the other state changes
     * happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver headsetReceiver = new HeadsetReceiver();
    private final BluetoothProfile.ServiceListener serviceListener = new HeadsetServiceListener();

    /**
     * True only between a successful start and the next stop; the receiver and the proxy callbacks
     * check it before acting.
     */
    private boolean started = false;
    private BluetoothHeadset headset;
    private BluetoothDevice device;
    private BluetoothState state = BluetoothState.HEADSET_UNAVAILABLE;

    /**
     * Package-level factory, so only classes in this package can create a detector.
     */
    static BluetoothDetector create(Context context, RTCAudioManager rtcAudioManager) {
        return new BluetoothDetector(context, rtcAudioManager);
    }

    private BluetoothDetector(Context context, RTCAudioManager rtcAudioManager) {
        this.context = context;
        this.rtcAudioManager = rtcAudioManager;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Null on devices without Bluetooth; start checks for this before using the adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void start() {
        if (started) {
            return;
        }
        // The permission checked depends on the API level: BLUETOOTH_CONNECT from Android S on,
        // BLUETOOTH before that.
        if (adapter == null || !hasBluetoothPermission()) {
            Logging.w(TAG, "Bluetooth is not supported or not permitted");
            return;
        }
        // The proxy arrives in HeadsetServiceListener.
        if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
            Logging.e(TAG, "Bluetooth headset profile is not available");
            return;
        }
        // started is set only after the proxy request is accepted, so a failed start leaves
        // nothing for stop to undo.
        started = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // The receiver is registered after started is true, so its started check passes for the
        // first broadcast.
        context.registerReceiver(headsetReceiver, filter);
        Logging.d(TAG, "Bluetooth detector started");
    }

    public void stop() {
        if (!started) {
            return;
        }
        // Cleared first, so a proxy connection still queued on the main thread closes its proxy
        // instead of storing it.
        started = false;
        context.unregisterReceiver(headsetReceiver);
        // SCO is stopped while the state still shows it as active; after that the state is reset
        // to UNAVAILABLE.
        stopScoAudio();
        if (headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        device = null;
        state = BluetoothState.HEADSET_UNAVAILABLE;
        Logging.d(TAG, "Bluetooth detector stopped");
    }

    public BluetoothState getState() {
        return state;
    }

    /** Reads the connected headset from the profile proxy. An SCO link in progress is kept. */
    public void updateDevice() {
        // Does nothing until the proxy has arrived.
        if (!started || headset == null) {
            return;
        }
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (devices.isEmpty()) {
            stopScoAudio();
            device = null;
            state = BluetoothState.HEADSET_UNAVAILABLE;
        } else {
            // The first connected device is taken. Only UNAVAILABLE or DISCONNECTING become
            // AVAILABLE. For example, in SCO_DISCONNECTING with the headset still connected, the
            // state returns to AVAILABLE without waiting for the audio-disconnected broadcast.
            device = devices.get(0);
            if (state == BluetoothState.HEADSET_UNAVAILABLE || state == BluetoothState.SCO_DISCONNECTING) {
                state = BluetoothState.HEADSET_AVAILABLE;
            }
        }
        Logging.d(TAG, "updateDevice: " + state);
    }

    /**
     * Asks for SCO audio to the available headset. Returns false when no headset is available.
     */
    public boolean startScoAudio() {
        // Also returns false while SCO is connecting or connected, so a second call cannot start
        // it twice.
        if (state != BluetoothState.HEADSET_AVAILABLE) {
            return false;
        }
        // The state changes to CONNECTING before the request; CONNECTED only comes later, from the
        // audio-state broadcast.
        state = BluetoothState.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        Logging.d(TAG, "startScoAudio");
        return true;
    }

    public void stopScoAudio() {
        // Does nothing when no SCO link is active, so callers can call it without checking the
        // state first.
        if (state != BluetoothState.SCO_CONNECTING && state != BluetoothState.SCO_CONNECTED) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Stays DISCONNECTING until the audio-disconnected broadcast or updateDevice turns it back
        // to AVAILABLE.
        state = BluetoothState.SCO_DISCONNECTING;
        Logging.d(TAG, "stopScoAudio");
    }

    private boolean hasBluetoothPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private void onHeadsetBroadcast(Intent intent) {
        // The old state is kept so RTCAudioManager is only told when the state really changed.
        BluetoothState before = state;
        BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A missing state extra counts as disconnected.
        int extraState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // A headset is adopted only when none is tracked; a second headset connecting while
            // one is tracked is ignored.
            if (extraState == BluetoothProfile.STATE_CONNECTED && device == null) {
                device = changed;
                state = BluetoothState.HEADSET_AVAILABLE;
            } else if (extraState == BluetoothProfile.STATE_DISCONNECTED && changed != null && changed.equals(device)) {
                // updateDevice, called from updateDeviceState, picks up any other headset.
                stopScoAudio();
                device = null;
                state = BluetoothState.HEADSET_UNAVAILABLE;
            }
        } else if (changed != null && changed.equals(device)) {
            // ACTION_AUDIO_STATE_CHANGED for our headset.
            if (extraState == BluetoothHeadset.STATE_AUDIO_CONNECTED && state == BluetoothState.SCO_CONNECTING) {
                // Only a link that is connecting becomes CONNECTED, so a late audio-connected
                // broadcast after stopScoAudio does not bring back the CONNECTED state.
                state = BluetoothState.SCO_CONNECTED;
            } else if (extraState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && state != BluetoothState.HEADSET_AVAILABLE) {
                // SCO stopped, failed to start, or was dropped by the headset.
                audioManager.setBluetoothScoOn(false);
                // Returning to AVAILABLE lets startScoAudio be called again.
                state = BluetoothState.HEADSET_AVAILABLE;
            }
        }
        Logging.d(TAG, intent.getAction() + " state " + extraState + ": " + before + " -> " + state);
        // Example: a connection broadcast for a second headset leaves the state unchanged, so no
        // update is sent.
        if (state != before) {
            rtcAudioManager.updateDeviceState();
        }
    }

    /** Registered without a handler, so broadcasts come on the main thread. */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts delivered after stop are ignored.
            if (started) {
                onHeadsetBroadcast(intent);
            }
        }
    }

    /** Its callbacks are handed to the main thread, where the state is kept. */
    private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, final BluetoothProfile proxy) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!started) {
                        // stop() came first: nothing will close this proxy otherwise.
                        adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                        return;
                    }
                    // The proxy is for the HEADSET profile, as requested in start.
                    headset = (BluetoothHeadset) proxy;
                    updateDevice();
                    // Called even when updateDevice left the state unchanged, because the manager
                    // now has a proxy to consult.
                    rtcAudioManager.updateDeviceState();
                }
            });
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Nothing is left to clear after stop.
                    if (!started) {
                        return;
                    }
                    // Losing the service drops any SCO link and forgets the headset, the same
                    // cleanup that stop does except for closing the proxy.
                    stopScoAudio();
                    headset = null;
                    device = null;
                    state = BluetoothState.HEADSET_UNAVAILABLE;
                    rtcAudioManager.updateDeviceState();
                }
            });
        }
    }
}
