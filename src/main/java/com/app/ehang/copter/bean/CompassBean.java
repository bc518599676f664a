package com.app.ehang.copter.bean;

/**
 * One raw compass sample from the copter: accelerometer and magnetometer axes.
 */
public class CompassBean {

	public short xacc;
	public short yacc;
	public short zacc;
	public short xmag;
	public short ymag;
	public short zmag;

	public CompassBean(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
		this.xacc = xacc;
		this.yacc = yacc;
		this.zacc = zacc;
		this.xmag = xmag;
		this.ymag = ymag;
		this.zmag = zmag;
	}
}
