/*
 * Takes phone attitude samples from a static blocking queue and turns roll and pitch into stick
 * values written into CopterClient's static channel fields, then sends the phone heading through
 * SetMobileOutHead. Samples are acted on only while the copter is armed and follow-me is off. When
 * the urgent-loiter flag is set, all four channels are centred and the heading captured on the
 * first such sample is held. Otherwise tilt is clamped to ±45 degrees, a vibration warns above 60,
 * both axes are zeroed above 85, the flight mode picks the mapping, and ch1/ch2 are clamped to
 * 1100..1900.
 */
package com.app.ehang.copter.thread;

import android.app.Service;
import android.os.Vibrator;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.SensorBean;
import com.app.ehang.copter.thread.base.BaseThread;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 将手机姿态数据转换为飞机遥控通道输出
 * 
 * @ClassName: AvatarThread.java
 */
public class AvatarThread extends BaseThread {

	/**
	 * Tilt that gives full stick in ALT_HOLD and LOITER: 45 degrees maps to an offset of 400.
	 */
	private static final double angle_max = 45;
	private static final double angle_85 = 85;
	private static final double angle_cut = 60;
	/**
	 * Sentinel meaning no heading has been captured for the current urgent loiter.
	 */
	private static final float INBEAR_INDEX = -999;
	public static LinkedBlockingQueue<SensorBean> Sensor_queue = new LinkedBlockingQueue<SensorBean>();
	/**
	 * Read on every sample, so setting it from another thread takes effect on the next queued
	 * sample.
	 */
	public static boolean isUrgentLoiter = false;
	long angle_control_time = 0;
	boolean channelFlag = true;
	private static float inBear = INBEAR_INDEX;

	Vibrator vibrator = null;

	@Override
	public void run() {
		while (flag) {
			try {
				/* 队列无数据时阻塞等待 */
				SensorBean sensor = Sensor_queue.take();
				// Samples that fail this check are still taken, so the queue keeps draining while
				// disarmed or following.
				if (CopterClient.armed && !GhostBaseActivity.bFollowMe) {
					// 急停定点时，通道置中并锁定首次记录的朝向
					if(isUrgentLoiter){

						// With mode null or NORMAL nothing is written here, but the continue below
						// still skips normal control.
						if(CopterClient.mode != null && (CopterClient.mode != FlightMode.NORMAL) ){
							if(inBear == INBEAR_INDEX){
								inBear = sensor.getInbear();
							}

							CopterClient.ch1out = 1500;
							CopterClient.ch2out = 1500;
							CopterClient.ch3out = 1500;
							CopterClient.ch4out = 1500;

							BaseActivity.copterClient.SetMobileOutHead(inBear);

						}							
						continue;
					}

					// Reset on each normal sample so the next urgent loiter captures a fresh
					// heading.
					inBear = INBEAR_INDEX;
					float angle_x = sensor.getmRoll();
					float angle_y = sensor.getmPitch();

					if (Math.abs(angle_x) > angle_max) {
						if (angle_x > 0) {
							angle_x = 45;
						} else {
							angle_x = -45;
						}
					}

					if (Math.abs(angle_y) > angle_max) {
						if (angle_y > 0) {
							angle_y = 45;
						} else {
							angle_y = -45;
						}
					}

					// The warning and cut-off checks use the raw readings, not the clamped angles.
					if (Math.abs(sensor.getmRoll()) > angle_cut
							|| Math.abs(sensor.getmPitch()) > angle_cut) {
						vibrator = (Vibrator) App.context
								.getSystemService(Service.VIBRATOR_SERVICE);
						long[] pattern = { 0, 100 };
						vibrator.vibrate(pattern, -1);

					}

					// Above 85 degrees the sticks are centred; for example roll 90 in LOITER gives
					// ch1 1500.
					if (Math.abs(sensor.getmRoll()) > angle_85
							|| Math.abs(sensor.getmPitch()) > angle_85) {
						angle_x = 0;
						angle_y = 0;

					}

					// A mode not known yet (null) leaves the channels as NORMAL does.
					FlightMode mode = CopterClient.mode;
					switch (mode == null ? FlightMode.NORMAL : mode) {

					case NORMAL:

						break;
					case ALT_HOLD:
					case LOITER: {

						// Example: roll 30 gives 30/45*400 = 266, so Outdoor sets ch1 to 1234;
						// otherwise the offset is halved by integer division to 133, giving 1367.
						short ch1out = (short) ((angle_x / angle_max) * 400);
						short ch2out = (short) ((angle_y / angle_max) * 400);

						if(sensor.getManualMode() == CopterSetting.ManualMode.Outdoor){
							CopterClient.ch1out = (short) (1500 - ch1out);
							CopterClient.ch2out = (short) (1500 - ch2out);
						}else{
							CopterClient.ch1out = (short) (1500 - ch1out /2);
							CopterClient.ch2out = (short) (1500 - ch2out /2);
						}
					}
					break;
					case AUTO:

						CopterClient.ch1out = 1500;
						CopterClient.ch2out = 1500;
						CopterClient.ch3out = 1500;
						CopterClient.ch4out = 1500;

						break;
					// Only roll and pitch are centred; ch3 and ch4 keep their last values.
					case RTL:

						CopterClient.ch1out = 1500;
						CopterClient.ch2out = 1500;

						break;
					case LAND: 
					{


						// LAND uses a 180-degree range, so the clamped 45 gives 45/180*800 = 200
						// and ch1 1300; non-Outdoor halves the offset to 1400.
						float landrange = 180.0f;
						short ch1out = (short) (1500 - (angle_x / landrange) * 800);
						short ch2out = (short) (1500 - (angle_y / landrange) * 800);
						if (sensor.getManualMode() == CopterSetting.ManualMode.Outdoor) {
							CopterClient.ch1out = ch1out;
							CopterClient.ch2out = ch2out;
						} else {
							CopterClient.ch1out = (short) ((ch1out - 1500) / 2 + 1500);
							CopterClient.ch2out = (short) ((ch2out - 1500) / 2 + 1500);
						}

					}
					break;
					default:
						break;
					}

					// Applied after every mode, including values left from earlier writes.
					if (CopterClient.ch1out > 1900)
						CopterClient.ch1out = 1900;
					if (CopterClient.ch1out < 1100)
						CopterClient.ch1out = 1100;
					if (CopterClient.ch2out > 1900)
						CopterClient.ch2out = 1900;
					if (CopterClient.ch2out < 1100)
						CopterClient.ch2out = 1100;

					// The live phone heading is sent after the channels are set, unlike the held
					// heading used in urgent loiter.
					BaseActivity.copterClient.SetMobileOutHead(sensor
							.getInbear());

				}

			} catch (InterruptedException e) {
				// an interrupt stops the thread
				flag = false;
			}

		}
	}

}
