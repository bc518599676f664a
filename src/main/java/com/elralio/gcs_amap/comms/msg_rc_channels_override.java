/*
 * Eight 16-bit channel values and a target system and component; the base constructor sets message
 * id 70 and a payload length of 18.
 */
package com.elralio.gcs_amap.comms;

public class msg_rc_channels_override extends GhostMessage {
    public short chan1_raw;
    public short chan2_raw;
    public short chan3_raw;
    public short chan4_raw;
    public short chan5_raw;
    public short chan6_raw;
    public short chan7_raw;
    public short chan8_raw;
    public int target_system;
    public int target_component;

    public msg_rc_channels_override() {
        super(70, 18);
    }
}
