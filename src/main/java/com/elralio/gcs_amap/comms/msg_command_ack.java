package com.elralio.gcs_amap.comms;

/**
 * seq is the byte after result: the copter's progress.
 */
public class msg_command_ack extends GhostMessage {
    public short command;
    public int result;
    public int seq;

    public msg_command_ack() {
        super(77, 3);
    }
}
