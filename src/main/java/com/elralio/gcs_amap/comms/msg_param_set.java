/*
 * Holds value, type, target and a fresh 16-byte id buffer for a parameter; message id 23, 23-byte
 * payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_param_set extends GhostMessage {
    public float param_value;
    public int target_system;
    public int target_component;
    public byte[] param_id = new byte[16];
    public int param_type;

    public msg_param_set() {
        super(23, 23);
    }
}
