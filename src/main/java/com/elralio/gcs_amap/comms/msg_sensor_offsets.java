/*
 * Holds the magnetic declination, raw pressure and temperature as longs, gyro and accelerometer
 * calibration floats, and three magnetometer offsets; message id 150, 42-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_sensor_offsets extends GhostMessage {
    public float mag_declination;
    public long raw_press;
    public long raw_temp;
    public float gyro_cal_x;
    public float gyro_cal_y;
    public float gyro_cal_z;
    public float accel_cal_x;
    public float accel_cal_y;
    public float accel_cal_z;
    public short mag_ofs_x;
    public short mag_ofs_y;
    public short mag_ofs_z;

    public msg_sensor_offsets() {
        super(150, 42);
    }
}
