package com.zalsario.dominacao;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Bussola: ROTATION_VECTOR (orientacao absoluta rapida) quando o aparelho tem; senao
 * acelerometro+magnetometro. Da o azimute em graus (0=norte), corrigido pela declinacao
 * magnetica (norte magnetico -> norte geografico) quando temos a posicao do jogo.
 */
public final class Compass implements SensorEventListener {

    /**
     * All three sensors stay null when there is no SensorManager; available() is then false and
     * start() does nothing.
     */
    private final SensorManager sensorManager;
    private final Sensor rotation;
    private final Sensor accel;
    private final Sensor magnet;

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private final float[] gravity = new float[3];
    private final float[] magnetic = new float[3];
    private boolean hasGravity;
    private boolean hasMagnetic;

    private float declination;
    private long lastUpdate;
    /** Ultimo azimute reportado (EMA circular); NaN enquanto nao ha leitura. */
    private float heading = Float.NaN;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotation = sensorManager == null ? null
                : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accel = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnet = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean available() {
        return rotation != null || (accel != null && magnet != null);
    }

    public void start() {
        if (sensorManager == null) {
            return;
        }
        // Only one path is registered: the rotation vector when present, otherwise accelerometer
        // plus magnetometer. That keeps the two branches of onSensorChanged from mixing.
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        } else if (accel != null && magnet != null) {
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnet, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // Reset so the next start() takes its first reading as is, instead of smoothing from a
        // stale heading.
        heading = Float.NaN;
    }

    /** Aplica a declinacao magnetica (graus) com base na posicao do jogo. NaN = ignora. */
    public void setLocation(double lat, double lon) {
        // Only the latitude is checked. On NaN the previous declination stays (0 until the first
        // valid call).
        if (Double.isNaN(lat)) {
            return;
        }
        GeomagneticField field = new GeomagneticField((float) lat, (float) lon, 0f,
                System.currentTimeMillis());
        declination = field.getDeclination();
    }

    /** Ultimo azimute (0..360) ou NaN. */
    public float heading() {
        return heading;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean changed;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            changed = true;
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                lowPass(event.values, gravity);
                hasGravity = true;
            } else {
                lowPass(event.values, magnetic);
                hasMagnetic = true;
            }
            // No heading until both sensors have reported once. getRotationMatrix also returns
            // false for degenerate inputs (e.g. near-zero gravity), and that sample is dropped.
            changed = hasGravity && hasMagnetic
                    && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magnetic);
        }
        if (!changed) {
            return;
        }
        SensorManager.getOrientation(rotationMatrix, orientation);
        // orientation[0] is the azimuth in radians, -PI..PI; declination is in degrees.
        float raw = (float) Math.toDegrees(orientation[0]) + declination;
        // Maps -180..180 (plus declination) into 0..360, e.g. -30 -> 330.
        raw = (raw + 360f) % 360f;
        if (Float.isNaN(heading)) {
            heading = raw;
        } else {
            // media circular simples (aceita o menor arco, evita salto 359->0)
            float diff = ((raw - heading + 540f) % 360f) - 180f; // -180..180
            // Moves a quarter of the way along the short arc: 350 + 0.25*20 = 355.
            heading = (heading + 0.25f * diff + 360f) % 360f;
        }
        lastUpdate = System.currentTimeMillis();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignorado
    }

    /**
     * Each sample moves the output 20% toward the input. The arrays start at zero, so the first
     * readings ramp up from 0; only the first 3 values are used.
     */
    private static void lowPass(float[] input, float[] output) {
        final float alpha = 0.2f;
        for (int i = 0; i < 3; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
    }
}
