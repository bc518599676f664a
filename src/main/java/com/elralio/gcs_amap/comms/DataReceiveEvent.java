package com.elralio.gcs_amap.comms;

/**
 * Listener for data decoded from the link. Each method takes one kind of incoming message, with
 * values already unpacked into parameters.
 */
public interface DataReceiveEvent {

	public void heartbeat(FlightMode mode, boolean armed);

	public void gpsStatus(double mLatitude, double mLongitude, int mSatellites, int mType);

	public void attitude(float roll, float pitch, float yaw);

	public void hudInfo(float airspeed, float groundspeed, float altitude, float climbRate, int heading, int throttle);

	public void sysStatus(float voltage, int batteryRemaining, long sensorsReady);

	public void getParamValue(String paramName, float paramValue);

	public void getWpCount(short count);

	public void getWP(short seq, Locationwp wpData);

	public void getCommandAck(short command, int result, int progress);

	public void onError(EhError ehError);

	/**
	 * Called when channel data does not arrive in time.
	 */
	public void setChannelTimeout();

	public void channels(short ch1, short ch2, short ch3, short ch4, short ch5, short ch6, short ch7, short ch8);

	public void paired();

	public void getCameraAck(boolean zoomin, int zoomStep, boolean doit);

	public void getCompassData2(short accX, short accY, short accZ, short gyX, short gyY, short gyZ);

	public void getSensorOffsets(float f1, float f2, float f3);

	public void getCompassData(short accX, short accY, short accZ, short gyX, short gyY, short gyZ);

	void getStatusText(String text);

	/**
	 * Called when a requested mode change is not confirmed in time.
	 */
	void setModeTimeout(FlightMode mode);
}
