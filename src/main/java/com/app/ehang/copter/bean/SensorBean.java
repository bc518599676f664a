/*
 * An immutable sample: all four values are set once by the constructor and only read through
 * getters. The manual mode is stored alongside the three angles of the same sample.
 */
package com.app.ehang.copter.bean;

/**
 * One phone attitude sample for AvatarThread: heading, roll and pitch in degrees.
 */
public class SensorBean {

	private float inbear;
	private float mRoll;
	private float mPitch;
	private CopterSetting.ManualMode manualMode;

	public SensorBean(float inbear, float mRoll, float mPitch, CopterSetting.ManualMode manualMode) {
		this.inbear = inbear;
		this.mRoll = mRoll;
		this.mPitch = mPitch;
		this.manualMode = manualMode;
	}

	public float getInbear() {
		return inbear;
	}

	public float getmRoll() {
		return mRoll;
	}

	public float getmPitch() {
		return mPitch;
	}

	public CopterSetting.ManualMode getManualMode() {
		return manualMode;
	}
}
