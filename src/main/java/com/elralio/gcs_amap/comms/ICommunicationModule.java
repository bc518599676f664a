package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * The byte link to the copter. connect blocks until the link is up or has failed; readByte blocks
 * until bytes arrive and returns how many (0 once the link is lost).
 */
public interface ICommunicationModule {

    boolean connect(String address);

    void disconnect();

    boolean isConnected();

    BluetoothDevice getRomoteDevice();

    void write(byte[] data) throws IOException;

    int readByte(byte[] buffer, int offset, int length);
}
