package com.app.ehang.copter.utils;

/**
 * The address of the copter to connect to next, kept in the preferences; App's timer reconnects
 * to it.
 */
public class BluetoothHelper {

    private static final String NEXT_AUTO_CONNECT_KEY = "NextAutoConnectBt";

    public static void saveNextAutoConnectBt(String address) {
        PreferenceUtil.putString(NEXT_AUTO_CONNECT_KEY, address);
    }

    public static String getNextAutoConnect() {
        return PreferenceUtil.getString(NEXT_AUTO_CONNECT_KEY);
    }
}
