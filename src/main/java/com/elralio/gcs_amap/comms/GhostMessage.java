package com.elralio.gcs_amap.comms;

import java.io.Serializable;

/**
 * A link message: its id and payload length. CopterClient packs and parses the bytes itself; the
 * subclasses only hold the values.
 */
public abstract class GhostMessage implements Serializable {
    public int messageType;
    public int messageLength;

    protected GhostMessage(int messageType, int messageLength) {
        this.messageType = messageType;
        this.messageLength = messageLength;
    }
}
