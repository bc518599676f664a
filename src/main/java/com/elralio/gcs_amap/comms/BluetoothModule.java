/*
 * Carries the copter byte link over an RFCOMM socket to a remote device. connect first tears down
 * any old session, then blocks while the socket connects and stores the streams that write and
 * readByte use; disconnect clears them again. connected is volatile because readByte clears it on
 * whatever thread is reading, while isConnected may be called from another thread.
 */
package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The link over a Bluetooth serial port (RFCOMM, SPP). Each connect opens a fresh socket.
 */
public class BluetoothModule implements ICommunicationModule {

    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected = false;

    public BluetoothModule() {
    }

    @Override
    public boolean connect(String address) {
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Upper-casing is needed because checkBluetoothAddress accepts only upper-case hex digits.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            return false;
        }
        device = adapter.getRemoteDevice(address.toUpperCase());
        // A running discovery scan slows a connect, so it is cancelled first.
        adapter.cancelDiscovery();
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            connected = true;
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), "connect failed: " + e.getMessage());
            // Closing the half-opened socket also leaves connected false, so the method returns
            // false.
            disconnect();
        }
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(getClass().getSimpleName(), "close failed: " + e.getMessage());
            }
        }
        socket = null;
        device = null;
        in = null;
        out = null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public BluetoothDevice getRomoteDevice() {
        return device;
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        // The local copy stops a concurrent disconnect from nulling out between the check and the
        // write; synchronized keeps two callers' bytes from interleaving.
        OutputStream o = out;
        if (o == null) {
            throw new IOException("not connected");
        }
        o.write(data);
        o.flush();
    }

    @Override
    public int readByte(byte[] buffer, int offset, int length) {
        InputStream i = in;
        if (i == null) {
            return 0;
        }
        try {
            int n = i.read(buffer, offset, length);
            // End of stream (-1) is reported as 0 and marks the link lost, as the interface
            // requires.
            if (n < 0) {
                connected = false;
                return 0;
            }
            return n;
        } catch (IOException e) {
            connected = false;
            return 0;
        }
    }
}
