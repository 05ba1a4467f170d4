package com.qiniu.droid.rtc.renderer.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.webrtc.Logging;

/**
 * Follows the proximity sensor and runs a Runnable each time it changes between near and far.
 * Registered without a handler, so events and the Runnable come on the main thread.
 */
public class ProximitySensor implements SensorEventListener {
    private static final String TAG = "ProximitySensor";

    private final SensorManager sensorManager;
    private final Runnable onChange;
    private Sensor sensor;
    private boolean near = false;

    public static ProximitySensor create(Context context, Runnable onChange) {
        return new ProximitySensor(context, onChange);
    }

    private ProximitySensor(Context context, Runnable onChange) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.onChange = onChange;
    }

    public void start() {
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            Logging.w(TAG, "No proximity sensor");
            return;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensor = null;
        }
    }

    public boolean isNear() {
        return near;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor reports a distance in cm; many report only 0 or their maximum range, so
        // anything below the maximum counts as near.
        boolean nowNear = event.values[0] < event.sensor.getMaximumRange();
        if (nowNear == near) {
            return;
        }
        near = nowNear;
        Logging.d(TAG, "Proximity: " + (near ? "near" : "far"));
        onChange.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
