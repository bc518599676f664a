package com.elralio.gcs_amap.comms;

/**
 * The outcome of a copter command that the client confirms, on the main thread.
 */
public interface OnSdkCallback {

    void onSuccess();

    void onFailure();
}
