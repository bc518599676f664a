/*
 * Lists three app versions as cards inside the content container, each inflated from a shared
 * widget layout and filled from a small holder object. onCreate sets the layout, injects views and
 * then builds the cards in a fixed order: common, gyro, net. Each holder carries the title, icon
 * and installed flag, and it is also the click listener for its card's download button, which
 * opens the download screen. The back button finishes the activity.
 */
package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AppStoreActivity extends BaseActivity {

	@ViewInject(R.id.btn_back)
	Button btn_back;

	@ViewInject(R.id.content)
	LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appstore);
		ViewUtils.inject(this);

		initContent();
	}

	private void initContent() {
		// 通用版本
		AppStoreHolder commonHolder = new AppStoreHolder();
		commonHolder.title = getString(R.string.common_version_text);
		commonHolder.imageId = R.mipmap.common_version_icon;
		commonHolder.isInstall = true;// 默认安装了通用版本
		createAppView(commonHolder);

		// 体感版本
		AppStoreHolder gyroHolder = new AppStoreHolder();
		gyroHolder.title = getString(R.string.gyro_version_text);
		gyroHolder.imageId = R.mipmap.gyro_version_icon;
		createAppView(gyroHolder);

		// WIFI版本
		AppStoreHolder netHolder = new AppStoreHolder();
		netHolder.title = getString(R.string.net_text);
		netHolder.imageId = R.mipmap.net_version_icon;
		createAppView(netHolder);
	}

	/**
	 * The widget is inflated with no parent, and each card is appended to content in call order,
	 * so the three cards appear in the order initContent builds them; a null holder adds nothing.
	 */
	private void createAppView(AppStoreHolder holder) {
		if (holder != null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.app_store_page_widget, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView btn_download = (TextView) view
					.findViewById(R.id.btn_download);
			tv_title.setText(holder.title);
			iv_icon.setImageResource(holder.imageId);
			btn_download.setOnClickListener(holder);

			// An installed version keeps its listener, but its disabled button gets no clicks, so
			// only versions not marked installed lead to the download screen.
			if (holder.isInstall) {
				btn_download.setEnabled(false);
				btn_download.setText(getString(R.string.nstalled_text));
			}

			content.addView(view);
		}
	}

	class AppStoreHolder implements View.OnClickListener {
		public int imageId;
		public String title;
		public boolean isInstall = false;// 默认没有安装

		public AppStoreHolder() {

		}

		@Override
		public void onClick(View view) {
			// Every card opens the same download screen; the holder's title and icon are not
			// passed along.
			startActivity(new Intent(AppStoreActivity.this, AppDownloadActivity.class));
		}
	}

	@OnClick(R.id.btn_back)
	public void ButtonClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		}
	}
}
