/*
 * Holds the stream, rate and start_stop for a target, with stream and rate held as CopterClient
 * enums; message id 66, 6-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_request_data_stream extends GhostMessage {
    public CopterClient.MAV_DATA_SPEED req_message_rate;
    public int target_system;
    public int target_component;
    public CopterClient.MAV_DATA_STREAM req_stream_id;
    public int start_stop;

    public msg_request_data_stream() {
        super(66, 6);
    }
}
