/*
 * Shows a plain download screen from the activity_app_download layout. Its only control is a back
 * button that closes it, and the download buttons on the app store screen open it.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AppDownloadActivity extends BaseActivity {

	@ViewInject(R.id.app_btn_back)
	ImageButton app_btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_download);
		// Injection has to run after setContentView so the annotated button and its click handler
		// bind to views in the inflated layout.
		ViewUtils.inject(this);
	}

	@OnClick(R.id.app_btn_back)
	public void ButtonClick(View view) {
		switch (view.getId()) {
		case R.id.app_btn_back:
			this.finish();
			break;
		}
	}
}
