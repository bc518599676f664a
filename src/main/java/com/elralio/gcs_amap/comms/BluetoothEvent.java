package com.elralio.gcs_amap.comms;

/**
 * Told on the client's thread when the link comes up or goes down.
 */
public interface BluetoothEvent {

    void Connect();

    void DisConnect();
}
