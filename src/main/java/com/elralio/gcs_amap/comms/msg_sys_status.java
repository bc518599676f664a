/*
 * Holds sensor health, battery voltage, current and remaining charge, and link error counters;
 * message id 1, 31-byte payload.
 */
package com.elralio.gcs_amap.comms;

public class msg_sys_status extends GhostMessage {
    public int onboard_control_sensors_health;
    public int voltage_battery;
    public int current_battery;
    public int drop_rate_comm;
    public int errors_comm;
    public int errors_count1;
    public int errors_count2;
    public int battery_remaining;

    public msg_sys_status() {
        super(1, 31);
    }
}
