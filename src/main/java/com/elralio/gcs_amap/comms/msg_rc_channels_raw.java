package com.elralio.gcs_amap.comms;

/**
 * The channel values go straight into CopterClient's chNin statics.
 */
public class msg_rc_channels_raw extends GhostMessage {

    public msg_rc_channels_raw() {
        super(35, 22);
    }
}
