/*
 * Holds the seq and target of a mission request; message id 40, 4-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_request extends GhostMessage {
    public short seq;
    public int target_system;
    public int target_component;

    public msg_mission_request() {
        super(40, 4);
    }
}
