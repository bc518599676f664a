package com.elralio.gcs_amap.comms;

/**
 * The copter's own message: pair 1 starts pairing with a remote, 0 stops it. The copter answers
 * with the ids it paired.
 */
public class msg_set_pair extends GhostMessage {
    public byte pair;
    public long TxID;
    public long RxID;

    public msg_set_pair() {
        super(201, 9);
    }
}
