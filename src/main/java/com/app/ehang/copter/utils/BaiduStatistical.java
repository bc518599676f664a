package com.app.ehang.copter.utils;

import android.app.Activity;

import com.lidroid.xutils.util.LogUtils;

/**
 * Stand-in for the page statistics of an outside analytics service: it only logs which page
 * starts and stops.
 */
public class BaiduStatistical {

	public static void statisticFragmentOn(Activity activity, String name) {
		LogUtils.d("statistics on: " + name);
	}

	public static void statisticFragmentStop(Activity activity, String name) {
		LogUtils.d("statistics stop: " + name);
	}
}
