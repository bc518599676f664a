/*
 * Holds custom_mode, base_mode and the target system of a mode change; message id 11, 6-byte
 * payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_set_mode extends GhostMessage {
    public int custom_mode;
    public int target_system;
    public byte base_mode;

    public msg_set_mode() {
        super(11, 6);
    }
}
