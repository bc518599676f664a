/*
 * Values of a long command: seven float parameters, the command number and a target. The base
 * constructor sets message id 76 and a 33-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_command_long extends GhostMessage {
    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public float param5;
    public float param6;
    public float param7;
    public short command;
    public int target_system;
    public int target_component;
    public int confirmation;

    public msg_command_long() {
        super(76, 33);
    }
}
