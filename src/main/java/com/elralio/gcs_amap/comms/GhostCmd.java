/*
 * Mission command kinds, each carrying a fixed numeric id.
 */
package com.elralio.gcs_amap.comms;

public enum GhostCmd {
	WAYPOINT(16),
	LOITER_UNLIM(17),
	LOITER_TURNS(18),
	LOITER_TIME(19),
	RETURN_TO_LAUNCH(20),
	LAND(21),
	TAKEOFF(22),
	ROI(80),
	SPLINE_WAYPOINT(82),
	GUIDED(90),
	
	/* Conditional execute commands */
	CONDITION_DELAY(112),
	CONDITION_CHANGE_ALT(113),
	CONDITION_DISTANCE(114),
	CONDITION_YAW(115),

	DO_JUMP(177),
	DO_CHANGE_SPEED(178),
	DO_SET_HOME(179),
	DO_SET_RELAY(181),
	DO_REPEAT_RELAY(182),
	DO_SET_SERVO(183),
	DO_REPEAT_SERVO(184),
	DO_SET_ROI(201),
	DO_DIGICAM_CONTROL(203),
	DO_MOUNT_CONTROL(205),
	DO_SET_CAM_TRIGG_DIST(206);


	/**
	 * desc holds the numeric id, not text. The ids are not contiguous; for example, LAND is 21 but
	 * its ordinal is 5. Use getValue, not ordinal(), for the id.
	 */
	private int desc;
	private GhostCmd(int desc) {
		this.desc = desc;
	}
	
	public int getValue() {
		return this.desc;
	}
}
