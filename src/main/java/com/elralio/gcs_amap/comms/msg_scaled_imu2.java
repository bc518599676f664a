/*
 * Nine 16-bit accelerometer, gyro and magnetometer axis values, the same fields as msg_raw_imu;
 * message id 116, 22-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_scaled_imu2 extends GhostMessage {
    public short xacc;
    public short yacc;
    public short zacc;
    public short xgyro;
    public short ygyro;
    public short zgyro;
    public short xmag;
    public short ymag;
    public short zmag;

    public msg_scaled_imu2() {
        super(116, 22);
    }
}
