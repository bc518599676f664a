/*
 * Static helpers that read and write little-endian integers and floats at a byte offset, low byte
 * first, plus two shared parameter maps and a sleep that keeps the thread's interrupt status.
 */
package com.elralio.gcs_amap.comms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Little-endian byte conversions for the link, and the parameters last written to the copter.
 */
public class Global {

    /**
     * ConcurrentHashMap lets threads read and update entries without locking, but it rejects null
     * keys and values.
     */
    public static Map<String, Float> ParamList = new ConcurrentHashMap<String, Float>();
    public static Map<String, Float> CompassParamList = new ConcurrentHashMap<String, Float>();

    public static int bytesToInt16(byte[] b, int offset) {
        // The cast to short sign-extends the unsigned value: bytes FF FF give 65535, then -1.
        return (short) bytesToUInt16(b, offset);
    }

    public static int bytesToUInt16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    public static int bytesToInt32(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16)
                | ((b[offset + 3] & 0xFF) << 24);
    }

    public static long bytesToUInt32(byte[] b, int offset) {
        // Masking with 0xFFFFFFFFL undoes sign extension: bytes FF FF FF FF give -1 as an int but
        // 4294967295 here.
        return bytesToInt32(b, offset) & 0xFFFFFFFFL;
    }

    public static float bytesTofloat(byte[] b, int offset) {
        return Float.intBitsToFloat(bytesToInt32(b, offset));
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] int32ToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] floatToBytes(float value) {
        return int32ToBytes(Float.floatToIntBits(value));
    }

    public static void mysleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that a caller's loop can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
