/*
 * Severity plus raw text bytes; message id 253, 51-byte payload. text starts out null.
 */
package com.elralio.gcs_amap.comms;

public class msg_statustext extends GhostMessage {
    public int severity;
    public byte[] text;

    public msg_statustext() {
        super(253, 51);
    }
}
