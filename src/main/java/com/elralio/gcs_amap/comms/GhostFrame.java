/*
 * Coordinate frames for mission items, each carrying a fixed integer code, returned by getValue,
 * numbered 0 to 4 in declaration order.
 */
package com.elralio.gcs_amap.comms;

/**
 * Coordinate frame of a mission item.
 */
public enum GhostFrame {
    GLOBAL(0),
    LOCAL_NED(1),
    MISSION(2),
    GLOBAL_RELATIVE_ALT(3),
    LOCAL_ENU(4);

    private int desc;

    GhostFrame(int desc) {
        this.desc = desc;
    }

    public int getValue() {
        return desc;
    }
}
