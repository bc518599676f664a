/*
 * Describes one copter settings operation: a Type plus, depending on the constructor, a key with a
 * float value, a waypoint index, or a key with a Locationwp. Equality and hash code use only the
 * key, so two instances with the same key are equal whatever their type or value. The key must
 * therefore be non-null before an instance is compared, hashed or put in a hash collection.
 */
package com.app.ehang.copter.bean;

import com.elralio.gcs_amap.comms.Locationwp;

public class Parameter {
    private String key;
    private float value;
    private Type type;
    private int wp_index;//航点序号
    /**
     * Set only through its setter; every constructor leaves it zero.
     */
    private int way_point_count;//航线点数量
    /**
     * Package-visible; filled by the four-argument constructor or setLocationwp.
     */
    Locationwp locationwp;

    /**
     * Tags the kind of operation; nothing in this class branches on it.
     */
    public enum Type {
        READ_PARAMETER, WRITE_PARAMETER ,GET_WP, SET_WP,SET_FIRST_WP,SET_SECOND_WP,SET_WAP_POINT_COUNT,PARAMETER,WAY_POINT,
        SET_TAKEOFF_ALT, GET_TAKEOFF_ALT, SET_PILOT_LAMP, GET_PILOT_LAMP

    }

    public final static String NOTI_GPSLED = "NOTI_GPSLED";//gps指示灯的开关
    public final static String NOTI_HEADLED = "NOTI_HEADLED";//机头灯的开关
    public final static String NOTI_ARMLED = "NOTI_ARMLED";//机臂灯的开关
    public final static String RTL_ALT = "RTL_ALT";//返航高度
    public final static String RTL_ALT_FINAL = "RTL_ALT_FINAL";//返航高度
    public final static String WPNAV_SPEED = "WPNAV_SPEED";//航点飞行速度
    public final static String TAKE_OFF_ARL = "TAKE_OFF_ARL";//起升高度

    /**
     * Sets only the type and waypoint index and leaves the key null, so this instance cannot be
     * used with equals or hashCode.
     */
    public Parameter(Type type, int index) {
        this.type = type;
        this.wp_index = index;
    }

    /**
     * The only constructor that sets value; the others leave it 0.
     */
    public Parameter(Type type, String key, float value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public Parameter(Type type, String key) {
        this.type = type;
        this.key = key;
    }

    public Parameter(Type type, String key, Locationwp locationwp) {
        this.key = key;
        this.locationwp = locationwp;
        this.type = type;
    }

    public Parameter() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Parameter parameter = (Parameter) o;

        // Only the key is compared, so a read and a write for the same key count as equal.
        return key.equals(parameter.key);

    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public int getWp_index() {
        return wp_index;
    }

    public void setWp_index(int wp_index) {
        this.wp_index = wp_index;
    }

    public Locationwp getLocationwp() {
        return locationwp;
    }

    public void setLocationwp(Locationwp locationwp) {
        this.locationwp = locationwp;
    }

    public int getWay_point_count() {
        return way_point_count;
    }

    public void setWay_point_count(int way_point_count) {
        this.way_point_count = way_point_count;
    }
}
