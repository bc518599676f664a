/*
 * Drains Parameter_queue and carries out each request only while Bluetooth is connected and the
 * copter is disarmed. Requests arriving otherwise are dropped, not kept for later. By type, it
 * reads or writes a parameter, reads a waypoint, sets the waypoint count, writes waypoint 0 or 1,
 * or stores a takeoff altitude in preferences. It sleeps 100 ms after each item, so at most about
 * ten requests a second are handled.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.GhostFrame;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 参数数据设置线程
 * 
 * @ClassName: ParameterThread.java
 */
public class ParameterThread extends BaseThread {

	public static LinkedBlockingQueue<Parameter> Parameter_queue = new LinkedBlockingQueue<Parameter>();

	@Override
	public void run() {
		while (true) {
			try {

				Parameter parameter = Parameter_queue.take();
				if (BaseActivity.isConnectBluetooth() && !CopterClient.armed) {

					switch (parameter.getType()) {
					case READ_PARAMETER:
						if (parameter != null)
							BaseActivity.copterClient.request_read(parameter
									.getKey());
						break;
					case WRITE_PARAMETER:
						if (parameter != null)
							BaseActivity.copterClient.setParamA(
									parameter.getKey(), parameter.getValue());
						break;
					case GET_WP:
						if (parameter != null) {
							BaseActivity.copterClient
									.GetWP((short) parameter.getWp_index());
						}
						break;
					case SET_WAP_POINT_COUNT:
						if (parameter != null)
							BaseActivity.copterClient
									.setWPCount((short) parameter
											.getWay_point_count());
						break;
					case SET_FIRST_WP: {
						// Waypoint 0 is written at zero coordinates as a plain waypoint in the
						// global frame.
						BaseActivity.copterClient.SetWP(0, 0, (short) 0, 0, (short) GhostCmd.WAYPOINT.getValue(),
								(short) GhostFrame.GLOBAL.getValue());
					}
						break;
					case SET_SECOND_WP: {
						if (parameter != null) {
							// Waypoint 1 is a takeoff whose altitude is the request value,
							// relative to home altitude.
							BaseActivity.copterClient.SetWP(0, 0, (short) 1,
									parameter.getValue(), (short) GhostCmd.TAKEOFF.getValue(),
									(short) GhostFrame.GLOBAL_RELATIVE_ALT.getValue());
						}
					}
						break;
					case SET_TAKEOFF_ALT: {
						if (parameter != null) {
							// Stored locally under the request key with the value cut to int;
							// nothing is sent to the copter.
							PreferenceUtil.putInt(parameter.getKey(),
									(int) parameter.getValue());
						}
					}

						break;
					default:
						break;
					}
				}

				// Also runs after dropped requests, so a burst of blocked requests still drains at
				// this pace.
				Thread.sleep(100);

			} catch (InterruptedException e) {
			}

		}
	}

}
