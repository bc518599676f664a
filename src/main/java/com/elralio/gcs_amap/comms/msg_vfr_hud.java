/*
 * Holds speeds, altitude, climb, heading and throttle; message id 74, 20-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_vfr_hud extends GhostMessage {
    public float airspeed;
    public float groundspeed;
    public float alt;
    public float climb;
    public int heading;
    public int throttle;

    public msg_vfr_hud() {
        super(74, 20);
    }
}
