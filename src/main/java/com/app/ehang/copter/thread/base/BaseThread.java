package com.app.ehang.copter.thread.base;

import com.app.ehang.copter.bean.thread.Type;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread base: the work queue of the database thread, and the flag its loop runs on.
 */
public class BaseThread extends Thread {

	/** Work for DataBaseThread, by Type.index. */
	public static LinkedBlockingQueue<Type> DB_queue = new LinkedBlockingQueue<Type>();

	protected volatile boolean flag = true;
}
