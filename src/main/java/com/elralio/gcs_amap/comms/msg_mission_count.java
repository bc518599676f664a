/*
 * Mission item count plus target; message id 44, 4-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_count extends GhostMessage {
    public short count;
    public int target_system;
    public int target_component;

    public msg_mission_count() {
        super(44, 4);
    }
}
