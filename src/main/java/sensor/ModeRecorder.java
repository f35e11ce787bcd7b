/*
 * Registers itself with the system sensor service for the accelerometer, step counter and step
 * detector. It forwards each event, with the wall-clock time in milliseconds, to a single
 * SensorListener. start has to run first: it sets the listener and registers the sensors. flush
 * logs the sample count and resets it.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.log.KLog;

/**
 * Feeds accelerometer and step sensor events, stamped with the wall clock in ms, to one listener.
 * flush logs how many samples arrived since the last flush.
 */
public class ModeRecorder implements SensorEventListener {
    private SensorManager sensorManager;
    private SensorListener listener;
    private int samples;

    public interface SensorListener {
        void onSensorChanged(SensorEvent event, long time);
    }

    public void start(Context context, SensorListener listener) {
        this.listener = listener;
        // Sensors are registered only by the first call that obtains a SensorManager. Later calls
        // just replace the listener, so this object is not registered twice.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Leaving sensorManager null keeps isRecording false and lets a later start try again.
            if (sensorManager == null) return;
            for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR}) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (sensor != null) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }

    public boolean isRecording() {
        return sensorManager != null;
    }

    public void flush(Context context) {
        KLog.debug("drive_recognize", "sensor samples=" + samples);
        samples = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        samples++;
        if (listener != null) {
            listener.onSensorChanged(event, System.currentTimeMillis());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
