/*
 * Nine 16-bit readings, for accelerometer, gyro and magnetometer on three axes each; message id
 * 27, 26-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_raw_imu extends GhostMessage {
    public short xacc;
    public short yacc;
    public short zacc;
    public short xgyro;
    public short ygyro;
    public short zgyro;
    public short xmag;
    public short ymag;
    public short zmag;

    public msg_raw_imu() {
        super(27, 26);
    }
}
