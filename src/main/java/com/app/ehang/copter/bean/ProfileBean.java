/*
 * Holds a user's profile as public fields; the three-argument constructor sets location, sex and
 * nick, leaving the rest null.
 */
package com.app.ehang.copter.bean;

public class ProfileBean {

    public String last_location;

    public String location;
    public int sex;
    public String nick;

    public String id;
    public String ico;
    public String last_time;

    public ProfileBean(String location, int sex, String nick) {
        this.location = location;
        this.sex = sex;
        this.nick = nick;
    }

    public ProfileBean() {
    }
}
