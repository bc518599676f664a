/*
 * Shows the more-play screen layout; beyond BaseActivity's shared setup, such as event bus
 * registration, it has no behaviour.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;

/**
 * 更多玩法
 */
public class MorePlayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_play);
	}
}
