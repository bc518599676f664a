/*
 * A mutable pair of latitude and longitude held in public fields.
 */
package com.app.ehang.copter.bean;

/**
 * A position in degrees.
 */
public class LatLng {

	public double latitude;
	public double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
