package com.app.ehang.copter.utils;

import com.app.ehang.copter.activitys.base.BaseActivity;

/**
 * App-wide state checks.
 */
public class CommonUtils {

	/** True while one of the app's screens is in the foreground. */
	public static boolean isAppForeground() {
		return BaseActivity.currentActivity != null;
	}
}
