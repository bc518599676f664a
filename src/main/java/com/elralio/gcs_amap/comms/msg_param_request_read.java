/*
 * Holds a parameter index, a target and a fresh 16-byte id buffer; message id 20, 20-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_param_request_read extends GhostMessage {
    public short param_index;
    public int target_system;
    public int target_component;
    public byte[] param_id = new byte[16];

    public msg_param_request_read() {
        super(20, 20);
    }
}
