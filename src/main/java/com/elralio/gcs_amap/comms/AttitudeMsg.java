package com.elralio.gcs_amap.comms;

/**
 * Attitude in degrees once decoded (the wire carries radians).
 */
public class AttitudeMsg extends GhostMessage {
    public float roll;
    public float pitch;
    public float yaw;

    public AttitudeMsg() {
        super(30, 28);
    }
}
