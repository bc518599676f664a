/*
 * Each string taken from Follow_queue is a trigger only; its content is not read. Per trigger it
 * computes the bearing and distance from the copter to the phone and to the phone position plus
 * offsets. When the copter heading lines up with the phone bearing, the offset target is turned
 * into body-frame roll and pitch channels. It also sets the gimbal channel from altitude over
 * distance and sends the phone bearing as the heading. The loop never ends; interrupts are printed
 * and ignored.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.elralio.gcs_amap.comms.CopterClient;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 跟随模式计算线程
 * 
 * @ClassName: FollowMeThread.java
 */
public class FollowMeThread extends BaseThread {
	/**
	 * Only the arrival of an item matters; each take drives one update.
	 */
	public static LinkedBlockingQueue<String> Follow_queue = new LinkedBlockingQueue<String>();
	double cameraPitch;

	@Override
	public void run() {
		while (true) {

			try {

				Follow_queue.take();
				//飞机的位置
				LatLng myPos = new LatLng(CopterClient.CopterLat,

				CopterClient.CopterLng);

				//群星与手机站位的角度
				double bear = CopterUtil.newInstance().CalcAngle(myPos, GhostBaseActivity.phoneLocation);
				//群星与手机站位的距离
				
				double fo_dis = CopterUtil.newInstance().CalcDistance(myPos, GhostBaseActivity.phoneLocation);

				//手机位置加偏移后的目标位置
				LatLng myPosD  = new LatLng(GhostBaseActivity.phoneLocation.latitude+GhostBaseActivity.Latoffset, GhostBaseActivity.phoneLocation.longitude+GhostBaseActivity.Longoffset);	
				// Offsets are added straight to the phone's latitude and longitude.
				double bear_D = 	CopterUtil.newInstance().CalcAngle(myPos, myPosD) ;
				double fo_dis_D = CopterUtil.newInstance().CalcDistance(myPos, myPosD);

				// bear is in radians. The stick output is only updated while the copter faces
				// within 15 degrees of the phone's bearing, either side of north: 355 and 5 are 10
				// degrees apart.
				double turn = Math.abs(bear * 180 / Math.PI - GhostBaseActivity.copterInBear) % 360;
				if (Math.min(turn, 360 - turn) < 15) {
					// Sine of the relative bearing gives the sideways part and cosine the forward
					// part, scaled so a distance of 15 gives 400; a target dead ahead at 7.5 gives
					// fo_y 200 and ch2 1300.
					int fo_x = (int) (Math.sin(bear_D - (GhostBaseActivity.copterInBear * Math.PI / 180)) * fo_dis_D
							/ 15 * 400);
					int fo_y = (int) (Math.cos(bear_D - (GhostBaseActivity.copterInBear * Math.PI / 180)) * fo_dis_D
							/ 15 * 400);
					// The larger component is cut to ±400 and the other scaled by the same ratio,
					// keeping direction: fo_x 800, fo_y 400 becomes 400 and 200.
					if (Math.abs(fo_x) > Math.abs(fo_y)) {
						if (Math.abs(fo_x) > 400) {
							fo_y = fo_y * 400 / Math.abs(fo_x);
							if (fo_x > 0)
								fo_x = 400;
							else
								fo_x = -400;
						}
					} else {
						if (Math.abs(fo_y) > 400) {
							fo_x = fo_x * 400 / Math.abs(fo_y);
							if (fo_y > 0)
								fo_y = 400;
							else
								fo_y = -400;
						}
					}
					CopterClient.ch1out = (short) (fo_x + 1500);
					CopterClient.ch2out = (short) (1500 - fo_y);

				}

				// The elevation angle over 90 degrees maps to 0..400; altitude equal to distance
				// gives 45 degrees, 200 and ch7 1700.
				cameraPitch = (Math.atan(CopterClient.alt / fo_dis) / (Math.PI / 2)) * 400 ; 

				if (cameraPitch > 400) // 云台纵向角度
					cameraPitch = 400;
				CopterClient.ch7out = (short) (1500 + cameraPitch);
				// Converts the radian bearing to degrees for the heading output.
				GhostBaseActivity.copterClient.SetMobileOutHead((float) 																		
						(bear * CopterClient.rad2deg));

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

}
