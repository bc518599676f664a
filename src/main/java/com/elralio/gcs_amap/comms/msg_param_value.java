/*
 * Holds a parameter value with its index, count, type and a 16-byte id buffer; message id 22,
 * 25-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_param_value extends GhostMessage {
    public float param_value;
    public short param_count;
    public short param_index;
    public byte[] param_id = new byte[16];
    public int param_type;

    public msg_param_value() {
        super(22, 25);
    }
}
