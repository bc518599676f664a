/*
 * Only a target pair; message id 43, 2-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_mission_request_list extends GhostMessage {
    public int target_system;
    public int target_component;

    public msg_mission_request_list() {
        super(43, 2);
    }
}
