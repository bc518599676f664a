package com.elralio.gcs_amap.comms;

/**
 * lat and lon in degrees * 1E7.
 */
public class msg_gps_raw_int extends GhostMessage {
    public int lat;
    public int lon;
    public int alt;
    public int fix_type;
    public int satellites_visible;

    public msg_gps_raw_int() {
        super(24, 30);
    }
}
