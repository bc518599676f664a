/*
 * Declares callbacks that receive decoded vehicle data: flight mode and arm state, GPS fix,
 * attitude, HUD figures, battery and sensor state, and raw channel values. Other callbacks report
 * the results of parameter, waypoint, command and camera requests, along with errors, timeouts,
 * pairing, status text and compass readings.
 */
package com.elralio.gcs_amap.comms;

public interface DataReceiveEvent {

	public void heartbeat(FlightMode mode, boolean armed);

	public void gpsStatus(double mLatitude, double mLongitude, int mFixType, int mSatellites);

	public void attitude(float roll, float pitch, float yaw);

	public void hudInfo(float airspeed, float groundspeed, float altitude, float climbRate, int heading, int throttle);

	public void sysStatus(float voltage, int batteryRemaining, long sensorsReady);

	public void getParamValue(String paramName, float paramValue);

	public void getWpCount(short count);

	/**
	 * seq gives the waypoint's position, and wpData gives its contents.
	 */
	public void getWP(short seq, Locationwp wpData);

	public void getCommandAck(short command, int result, int progress);

	public void onError(EhError ehError);

	public void setChannelTimeout();

	/**
	 * Eight channel values arrive as shorts, in the order ch1 to ch8.
	 */
	public void channels(short ch1, short ch2, short ch3, short ch4, short ch5, short ch6, short ch7, short ch8);

	public void paired();

	public void getCameraAck(boolean photo, int number, boolean success);

	public void getCompassData2(short accX, short accY, short accZ, short magX, short magY, short magZ);

	public void getSensorOffsets(float magOfsX, float magOfsY, float magOfsZ);

	public void getCompassData(short accX, short accY, short accZ, short magX, short magY, short magZ);

	void getStatusText(String text);

	/**
	 * Carries the mode that was being set when the timeout fired.
	 */
	void setModeTimeout(FlightMode mode);
}
