/*
 * Base fragment that keeps each subclass registered on the default EventBus from onCreate to
 * onDestroy and reports each resume and pause to the statistics helper under the subclass's own
 * name.
 */
package com.app.ehang.copter.activitys.fragments.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.BaiduStatistical;

import de.greenrobot.event.EventBus;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

	//---------------------------------------Override Account-----------------------------------------------//

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the default bus would keep a
		// reference to the destroyed fragment and go on delivering events to it.
		unRegisterEventBus();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化EventBUS
		registerEventBus();
	}

	//---------------------------------------EventBus Account-----------------------------------------------//

	public void onEventMainThread(MessageEvent event) {

	}

	/**
	 * 注册EventBus
	 */
	protected void registerEventBus() {
		// The empty onEventMainThread above gives every subclass a handler method, so registering
		// does not fail even when a subclass handles no events.
		EventBus.getDefault().register(this);//注册EventBus
	}

	/**
	 * 解除EventBus注册
	 */
	protected void unRegisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	//---------------------------------------Click Account-----------------------------------------------//

	/**
	 * 界面按钮点击事件
	 */
	public void OnClickEvent(View v) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// getClass() returns the runtime subclass, so each fragment is reported under its own name
		// without overriding these methods.
		BaiduStatistical.statisticFragmentStop(getActivity(),getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		super.onResume();
		BaiduStatistical.statisticFragmentOn(getActivity(),getClass().getSimpleName());
	}
}
