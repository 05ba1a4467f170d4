/*
 * Tests RTCAudioManager's audio routing on Robolectric's shadow audio, package, Bluetooth and
 * sensor services. Each test sets up device state and calls start. It then feeds system events as
 * broadcasts or sensor events and drains the main Looper so the manager's receivers run. Finally
 * it reads the private selectedDevice field together with the speakerphone flag. The rules
 * checked: a Bluetooth headset whose SCO audio has connected beats a wired headset, which beats
 * the speaker. Proximity switches between speaker and earpiece only when telephony is present.
 * stop puts back the saved mode, speakerphone and mute state.
 */
package com.qiniu.droid.rtc.renderer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RTCAudioManagerTest {
    private Application app;
    private AudioManager audioManager;
    private RTCAudioManager manager;
    /**
     * Set only by connectBluetoothHeadset, so the disconnect step can remove the device from the
     * same profile proxy.
     */
    private BluetoothHeadset headset;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stops a manager a test left running, so its receivers and audio settings don't reach the
     * next test. A test that stops it itself and then asserts nulls the field to avoid a second
     * stop.
     */
    @After
    public void tearDown() {
        if (manager != null) {
            manager.stop();
        }
    }

    @Test
    public void stopPutsBackSavedModeSpeakerAndMicrophone() {
        // Values unlike the ones start sets, so a restore can be told apart from leftover state.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(true);

        start();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isMicrophoneMute());

        manager.stop();
        manager = null;
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isMicrophoneMute());
    }

    @Test
    public void wiredHeadsetTakesTheCallWhilePlugged() {
        // Even with telephony, and so an earpiece, the route starts on the speaker.
        setTelephony(true);
        start();
        assertRoute(AudioDevice.SPEAKER_PHONE);

        plugWiredHeadset(true);
        assertRoute(AudioDevice.WIRED_HEADSET);

        plugWiredHeadset(false);
        assertRoute(AudioDevice.SPEAKER_PHONE);
    }

    @Test
    public void wiredHeadsetPresentAtStartTakesTheCall() {
        // Registered as an output device before start, so it is found without any plug broadcast.
        shadowOf(audioManager).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        start();
        assertRoute(AudioDevice.WIRED_HEADSET);
    }

    @Test
    public void bluetoothHeadsetTakesTheCallOnceScoConnectsAndKeepsIt() {
        // The headset is connected before start, so start itself asks for SCO.
        BluetoothDevice headsetDevice = connectBluetoothHeadset();
        start();
        // SCO is asked for; until it connects the speaker keeps the call.
        assertTrue(audioManager.isBluetoothScoOn());
        assertRoute(AudioDevice.SPEAKER_PHONE);

        // The route moves only once the audio-state broadcast reports SCO connected.
        sendScoAudioState(headsetDevice, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        assertRoute(AudioDevice.BLUETOOTH);
        assertTrue(audioManager.isBluetoothScoOn());

        // Later updates leave the call on Bluetooth, a plugged wired headset too.
        sendScoAudioState(headsetDevice, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        plugWiredHeadset(true);
        assertRoute(AudioDevice.BLUETOOTH);
        assertTrue(audioManager.isBluetoothScoOn());

        // The headset goes away: SCO is stopped and the wired headset takes over.
        Intent disconnected = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headsetDevice);
        // The device is removed from the proxy before the broadcast, so any connected-device
        // lookup made while handling it no longer finds the headset.
        shadowOf(headset).removeDevice(headsetDevice);
        broadcast(disconnected);
        assertRoute(AudioDevice.WIRED_HEADSET);
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void proximityPicksEarpieceOnlyBetweenSpeakerAndEarpiece() {
        // With maximum range 5, a reading of 0 counts as near and a reading of 5 as far.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(sensorManager()).addSensor(sensor);

        // No telephony (a tablet): no earpiece, so near keeps the speaker.
        start();
        sendProximity(sensor, 0f);
        assertRoute(AudioDevice.SPEAKER_PHONE);
        // Stopped by hand because start below replaces the manager field, and tearDown stops only
        // the newest one.
        manager.stop();

        setTelephony(true);
        start();
        sendProximity(sensor, 0f);
        assertRoute(AudioDevice.EARPIECE);
        sendProximity(sensor, 5f);
        assertRoute(AudioDevice.SPEAKER_PHONE);

        // A plugged wired headset wins over a near reading.
        plugWiredHeadset(true);
        sendProximity(sensor, 0f);
        assertRoute(AudioDevice.WIRED_HEADSET);
    }

    /**
     * idle runs the work start posts to the main Looper before any assertion reads the route.
     */
    private void start() {
        manager = RTCAudioManager.create(app);
        manager.start();
        idle();
    }

    /**
     * The speakerphone must be on exactly when the speaker is chosen, so EARPIECE, WIRED_HEADSET
     * and BLUETOOTH all require it off.
     */
    private void assertRoute(AudioDevice expected) {
        assertEquals(expected, ReflectionHelpers.getField(manager, "selectedDevice"));
        assertEquals(expected == AudioDevice.SPEAKER_PHONE, audioManager.isSpeakerphoneOn());
    }

    private void setTelephony(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
    }

    /**
     * The plug broadcast's state extra is 1 for plugged and 0 for unplugged.
     */
    private void plugWiredHeadset(boolean plugged) {
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
    }

    /**
     * Grants BLUETOOTH_CONNECT and puts one connected device into a shadow BluetoothHeadset. The
     * default adapter then returns that headset as its HEADSET profile proxy.
     */
    private BluetoothDevice connectBluetoothHeadset() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return device;
    }

    private void sendScoAudioState(BluetoothDevice device, int state) {
        broadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private void sendProximity(Sensor sensor, float distance) {
        // The event's single value is the distance reading. idle then lets the manager react
        // before the caller asserts.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {distance}).build());
        idle();
    }

    /**
     * Robolectric delivers the broadcast to receivers only when the main Looper is drained.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
