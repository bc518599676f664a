package com.elralio.gcs_amap.comms;

/**
 * The copter's flight modes. The value is the custom_mode on the link and the number the flight
 * pages show through showmode(n).
 */
public enum FlightMode {
    NORMAL(0),
    ACRO(1),
    ALT_HOLD(2),
    AUTO(3),
    GUIDED(4),
    LOITER(5),
    RTL(6),
    CIRCLE(7),
    POSITION(8),
    LAND(9),
    OF_LOITER(10),
    TOY(11);

    private int desc;

    FlightMode(int desc) {
        this.desc = desc;
    }

    public int getValue() {
        return desc;
    }
}
