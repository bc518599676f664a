/*
 * Heartbeat values, message id 0 with a 9-byte payload. type and autopilot are held as
 * CopterClient enums, not raw numbers.
 */
package com.elralio.gcs_amap.comms;

public class msg_heartbeat extends GhostMessage {
    public int custom_mode;
    public CopterClient.MAV_TYPE type;
    public CopterClient.MAV_AUTOPILOT autopilot;
    public int base_mode;
    public int system_status;
    public int Ghost_version;

    public msg_heartbeat() {
        super(0, 9);
    }
}
