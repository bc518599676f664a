package com.app.ehang.copter.bean;

/**
 * A stick pair after the headless conversion: X and Y channel values.
 */
public class Convert_XY {

	public int X;
	public int Y;
}
