package com.app.ehang.copter.activitys.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.app.ehang.copter.event.MessageEvent;
import com.elralio.gcs_amap.comms.CopterClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity基类
 */
public class BaseActivity extends FragmentActivity {

	/** The one link to the copter, shared by every screen. */
	public static CopterClient copterClient;
	/** The activity in the foreground, or null. */
	public static Activity currentActivity;
	/** Simple class name of the activity in the foreground. */
	public static String runningActivity;

	private static final List<Activity> activities = new ArrayList<Activity>();

	//---------------------------------------Override Account-----------------------------------------------//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		//初始化EventBUS
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		runningActivity = getClass().getSimpleName();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (currentActivity == this) {
			currentActivity = null;
			runningActivity = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
		EventBus.getDefault().unregister(this);
	}

	//---------------------------------------EventBus Account-----------------------------------------------//

	public void onEventMainThread(MessageEvent event) {

	}

	//---------------------------------------Click Account-----------------------------------------------//

	/**
	 * 界面按钮点击事件
	 */
	public void OnClickEvent(View v) {

	}

	/**
	 * True while the copter link is up.
	 */
	public static boolean isConnectBluetooth() {
		return copterClient != null && copterClient.isConnected();
	}

	/**
	 * Finishes every open activity and ends the process.
	 */
	public void closeApplication() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		System.exit(0);
	}

	/**
	 * Keeps the screen on while this activity is shown.
	 */
	protected void initScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * True when a network connection is up.
	 */
	protected boolean checkNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
