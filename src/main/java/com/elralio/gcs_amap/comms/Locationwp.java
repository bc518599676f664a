package com.elralio.gcs_amap.comms;

/**
 * One mission item. id is null for a command GhostCmd does not list.
 */
public class Locationwp {
    public byte options;
    public GhostCmd id;
    public float p1;
    public float p2;
    public float p3;
    public float p4;
    public double lat;
    public double lng;
    public float alt;

    public Locationwp() {
    }
}
