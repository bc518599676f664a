package com.app.ehang.copter.bean.thread;

/**
 * One item of a worker queue: what to do (index) and its argument.
 */
public class Type {

	public int index;
	public Object arg;

	public Type(int index, Object arg) {
		this.index = index;
		this.arg = arg;
	}
}
