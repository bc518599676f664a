/*
 * Holds version update details in public serializable fields, with no behaviour of its own.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    public String content;
    public String url;
    public String version;
    public float size;
    public int forced;
    public String update;
}
