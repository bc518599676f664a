package com.app.ehang.copter.utils;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * 手机姿态融合: turns the phone's accelerometer, magnetometer and gyroscope readings into azimuth,
 * pitch and roll in radians (SensorManager.getOrientation's order and signs). ACC_MAG uses the
 * accelerometer and magnetometer only, GYRO integrates the gyroscope from the first acc/mag
 * orientation, FUSION blends both (complementary filter): the gyroscope for quick turns, acc/mag
 * to hold drift back.
 */
public class SensorFusion {

    public enum Mode {
        ACC_MAG, GYRO, FUSION
    }

    /** Weight of the gyroscope in the FUSION blend, taken on each gyroscope event. */
    private static final float FILTER_COEFFICIENT = 0.98f;
    private static final float NS2S = 1.0f / 1000000000.0f;

    private Mode mode = Mode.FUSION;
    private float[] accel;
    private float[] magnet;
    private final float[] accMagOrientation = new float[3];
    private boolean hasAccMag = false;
    private float[] gyroMatrix;
    private final float[] gyroOrientation = new float[3];
    private final float[] fusedOrientation = new float[3];
    private long gyroTimestamp = 0;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAccel(float[] values) {
        accel = values.clone();
    }

    public void setMagnet(float[] values) {
        magnet = values.clone();
    }

    /** Works out the orientation from the last accelerometer and magnetometer readings. */
    public void calculateAccMagOrientation() {
        if (accel == null || magnet == null) {
            return;
        }
        float[] rotation = new float[9];
        if (SensorManager.getRotationMatrix(rotation, null, accel, magnet)) {
            SensorManager.getOrientation(rotation, accMagOrientation);
            hasAccMag = true;
        }
    }

    /** Turns the gyroscope's rates over the time since its last event into the gyro orientation. */
    public void gyroFunction(SensorEvent event) {
        if (!hasAccMag) {
            return;
        }
        if (gyroMatrix == null) {
            gyroMatrix = matrixFromOrientation(accMagOrientation);
        }
        if (gyroTimestamp != 0) {
            float dT = (event.timestamp - gyroTimestamp) * NS2S;
            float[] delta = new float[4];
            float[] axis = event.values.clone();
            float omega = (float) Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
            if (omega > 1e-9f) {
                float half = omega * dT / 2.0f;
                float sin = (float) Math.sin(half);
                delta[0] = sin * axis[0] / omega;
                delta[1] = sin * axis[1] / omega;
                delta[2] = sin * axis[2] / omega;
                delta[3] = (float) Math.cos(half);
                float[] deltaMatrix = new float[9];
                SensorManager.getRotationMatrixFromVector(deltaMatrix, delta);
                gyroMatrix = multiply(gyroMatrix, deltaMatrix);
            }
        }
        gyroTimestamp = event.timestamp;
        SensorManager.getOrientation(gyroMatrix, gyroOrientation);

        if (mode == Mode.FUSION) {
            for (int i = 0; i < 3; i++) {
                fusedOrientation[i] = blend(gyroOrientation[i], accMagOrientation[i]);
            }
            // The gyro integration restarts from the blend, so its drift never builds up.
            gyroMatrix = matrixFromOrientation(fusedOrientation);
            System.arraycopy(fusedOrientation, 0, gyroOrientation, 0, 3);
        }
    }

    public double getAzimuth() {
        return current()[0];
    }

    public double getPitch() {
        return current()[1];
    }

    public double getRoll() {
        return current()[2];
    }

    /** Brings an azimuth in degrees into 0..360. */
    public float optimizeAzimuth(float azimuth) {
        azimuth = azimuth % 360;
        return azimuth < 0 ? azimuth + 360 : azimuth;
    }

    public void clearData() {
        accel = null;
        magnet = null;
        hasAccMag = false;
        gyroMatrix = null;
        gyroTimestamp = 0;
        for (int i = 0; i < 3; i++) {
            accMagOrientation[i] = 0;
            gyroOrientation[i] = 0;
            fusedOrientation[i] = 0;
        }
    }

    /** Without gyroscope data (no such sensor, or not yet) the acc/mag orientation stands. */
    private float[] current() {
        if (mode == Mode.ACC_MAG || gyroMatrix == null) {
            return accMagOrientation;
        }
        return gyroOrientation;
    }

    /** Weighted mean of two angles, taken the short way round across ±π. */
    private static float blend(float gyro, float accMag) {
        if (gyro - accMag > Math.PI) {
            accMag += 2 * Math.PI;
        } else if (accMag - gyro > Math.PI) {
            gyro += 2 * Math.PI;
        }
        float result = FILTER_COEFFICIENT * gyro + (1 - FILTER_COEFFICIENT) * accMag;
        return result > Math.PI ? (float) (result - 2 * Math.PI) : result;
    }

    /** Rotation matrix for azimuth, pitch, roll as SensorManager.getOrientation gives them. */
    private static float[] matrixFromOrientation(float[] o) {
        float sinX = (float) Math.sin(o[1]), cosX = (float) Math.cos(o[1]);
        float sinY = (float) Math.sin(o[2]), cosY = (float) Math.cos(o[2]);
        float sinZ = (float) Math.sin(o[0]), cosZ = (float) Math.cos(o[0]);
        float[] x = {1, 0, 0, 0, cosX, sinX, 0, -sinX, cosX};
        float[] y = {cosY, 0, sinY, 0, 1, 0, -sinY, 0, cosY};
        float[] z = {cosZ, sinZ, 0, -sinZ, cosZ, 0, 0, 0, 1};
        return multiply(z, multiply(x, y));
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        return r;
    }
}
