/*
 * Runs a three-page picture guide with a row of dots marking the current page and a start button
 * that appears on the last page. onCreate shows the guide when the "prefrenceGuideStep" preference
 * is 0 or the intent flag "isfromMainActivity" is set. Otherwise it forwards to HomePage2Activity.
 * Finishing the guide the normal way stores 1 in that preference and opens HomePage2Activity,
 * while opening it from the main screen just closes it. Page changes from the ViewPager drive the
 * dot highlight, and bitmaps decoded for the pages are recycled in onDestroy.
 */
package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.FeatureAdapter;
import com.app.ehang.copter.utils.PictureOpration;
import com.app.ehang.copter.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面
 * 
 */
public class FeatureActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private List<View> views;
	private ViewPager vp;
	private FeatureAdapter vpAdapter;
	private boolean isFromMainActivity = false;
	private LinearLayout llDot;
	private ImageButton ibStart;
	/**
	 * The length of this array sets the number of pages and dots and the last valid index (2) used
	 * by every range check below.
	 */
	private static final int pics[] = { R.mipmap.feature1, R.mipmap.feature2,
			R.mipmap.feature3 };
	/**
	 * Static and replaced with a new list on each initView, so after onDestroy it can still hold
	 * the previous instance's recycled bitmaps.
	 */
	private static List<Bitmap> bitmapList;
	/**
	 * Static, so dots from an earlier instance stay in it until initDotView clears it.
	 */
	private static List<ImageView> dotList = new ArrayList<ImageView>(pics.length);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);

		// The guide shows while "prefrenceGuideStep" is 0, or whenever it is opened from
		// MainActivity. Otherwise it goes straight to MainActivity.
		if (PreferenceUtil.getInt("prefrenceGuideStep") == 0
				|| getIntent().getBooleanExtra("isfromMainActivity", false)) {
			initView();
		} else {
			startActivity(new Intent(FeatureActivity.this, HomePage2Activity.class));
			finish();
		}
	}

	private void initView() {

		views = new ArrayList<View>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		bitmapList = new ArrayList<Bitmap>();
		initDotView();
		for (int i = 0; i < pics.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(mParams);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each page gets its bitmap through PictureOpration, and the bitmap is kept in
			// bitmapList so onDestroy can recycle it.
			Bitmap bitmap = PictureOpration.createLittleMemoryBitMap(
					FeatureActivity.this, pics[i]);
			bitmapList.add(bitmap);
			iv.setImageBitmap(bitmap);
			views.add(iv);
		}
		vp = (ViewPager) findViewById(R.id.viewpager);
		ibStart = (ImageButton) findViewById(R.id.ibStart);

		vpAdapter = new FeatureAdapter(views);
		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);

		// 显示第0个点
		setCurDot(0);

		// Read again here, after the onCreate check, so the start button knows whether to just
		// close or to record the guide as done and open the home page.
		isFromMainActivity = getIntent().getBooleanExtra("isfromMainActivity",
				false);

		ibStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isFromMainActivity) {
					finish();
				} else {
					// Storing 1 makes the check in onCreate skip the guide from then on, unless it
					// is opened with the main-screen flag.
					PreferenceUtil.putInt("prefrenceGuideStep", 1);
					Intent intent = new Intent(FeatureActivity.this,
							HomePage2Activity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	private void initDotView() {
		llDot = (LinearLayout) findViewById(R.id.llDots);
		// 清除上一个页面实例留下的点
		dotList.clear();
		for (int i = 0; i < pics.length; i++) {
			ImageView dotView = new ImageView(this);
			dotView.setImageResource(R.mipmap.icon_feature_dot);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// LayoutParams margins are in pixels, so the dot spacing does not scale with screen
			// density.
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			llDot.addView(dotView, layoutParams);
			dotList.add(dotView);
		}
	}

	// 设置当前的View
	private void setCurView(int position) {
		if (position < 0 || position >= pics.length) {
			return;
		}
		vp.setCurrentItem(position);

	}

	// 设置当前选中的点视图
	private void setCurDot(int position) {
		// Indexes outside 0 to 2 leave every dot as it was. For example, -1 or 3 returns before
		// draw_Point runs.
		if (position < 0 || position > pics.length - 1) {
			return;
		}
		draw_Point(position);

	}

	// 核心方法。就是设置哪个被选中了，其他的都设置成未被选中状态
	public void draw_Point(int index) {
		for (int i = 0; i < dotList.size(); i++) {
			if (index == i) {
				// The selected look is set as a background behind the dot image, and every other
				// dot's background is reset to the plain dot.
				dotList.get(i).setBackgroundResource(
						R.mipmap.icon_feature_dot_pressed);
			} else {
				dotList.get(i).setBackgroundResource(R.mipmap.icon_feature_dot);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The position is the page on the left of the swipe. Swiping from page 1 toward 2 reports
		// 1, so the button stays hidden until page 2 settles. Swiping back from page 2 reports 1
		// at once and hides it.
		if (position >= pics.length - 1) {
			ibStart.setVisibility(View.VISIBLE);
		} else {
			ibStart.setVisibility(View.INVISIBLE);
		}

	}

	// 此方法用来显示ImageView点为被选中状态
	@Override
	public void onPageSelected(int position) {
		setCurDot(position);
		setCurView(position);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmapList != null) {
			for (Bitmap bitmap : bitmapList) {
				// The isRecycled check skips bitmaps already recycled by an earlier instance that
				// shared this static list.
				if (!bitmap.isRecycled()) { // 回收图片
					bitmap.recycle();
				}
			}
			System.gc();
		}
	}
}
