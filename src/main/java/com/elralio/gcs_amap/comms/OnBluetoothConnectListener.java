package com.elralio.gcs_amap.comms;

/**
 * The outcome of CopterClient.connect, on the main thread.
 */
public interface OnBluetoothConnectListener {

    void onSuccess();

    void onFailure();
}
