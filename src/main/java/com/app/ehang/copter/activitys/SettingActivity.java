/*
 * Settings screen with a column of tab-like TextViews and a fragment pane, right_content. A tap
 * resets every tab background through setNav, marks the tapped tab as pressed and asks changePage
 * to swap in a fresh fragment for that id. onCreate shows the copter settings fragment first.
 * EventBus messages handled on the main thread either reopen the compass check fragment or close
 * the screen.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CheckFrequencyFragment;
import com.app.ehang.copter.activitys.fragments.CompassCheckFragment;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.fragments.MagneticCompassFragment;
import com.app.ehang.copter.activitys.fragments.PreferencesFragment;
import com.app.ehang.copter.activitys.fragments.UpdateSettingFragment;
import com.app.ehang.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 设置主界面
 */
public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.btn_copter_setting)
    TextView btn_copter_setting;
    @ViewInject(R.id.btn_preference)
    TextView btn_preference;
    @ViewInject(R.id.btn_compass)
    TextView btn_compass;
    @ViewInject(R.id.btn_about)
    TextView btn_about;

    @ViewInject(R.id.btnCheckFrequency)
    TextView btnCheckFrequency;
    /**
     * Container whose single child fragment changePage replaces on each tab switch.
     */
    @ViewInject(R.id.right_content)
    RelativeLayout right_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_page);
        ViewUtils.inject(this);
        initView();
    }

    /**
     * Creates a new fragment instance on every call, so revisiting a tab starts from a fresh
     * fragment rather than a kept one. An id outside the switch leaves fragment null, and nothing
     * is committed.
     */
    private void changePage(int id) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        switch (id) {
            case R.id.btn_copter_setting:
                fragment = new CopterSettingFragment();
                break;
            case R.id.btn_preference:
                fragment = new PreferencesFragment();
                break;
            case R.id.btn_compass:
                fragment = new MagneticCompassFragment();
                break;
            case R.id.btn_about:
                fragment = new UpdateSettingFragment();
                break;
            // A layout resource id serves here only as a key. No click case sends it, so this
            // fragment is reached only through the COMPASS_AGAIN event.
            case R.layout.fm_compass_check:
                fragment = new CompassCheckFragment();
                break;
            case R.id.btnCheckFrequency:
                fragment = new CheckFrequencyFragment();
                break;
        }
        if (fragment != null) {
            // replace without addToBackStack removes the previous fragment instead of keeping it
            // in the back stack.
            fragmentTransaction.replace(R.id.right_content, fragment);
            fragmentTransaction.commit();
        }
    }

    @OnClick({R.id.btn_copter_setting, R.id.btn_preference, R.id.btn_compass, R.id.btnCheckFrequency, R.id.btn_about})
    public void ButtonClick(View view) {
        // Each case clears all tabs first, so only the tapped tab shows the pressed background.
        // The id passed to changePage is the tapped view's own id.
        switch (view.getId()) {
            case R.id.btn_copter_setting:
                setNav();
                btn_copter_setting.setBackgroundResource(R.mipmap.setting_page_sign_press);
                changePage(R.id.btn_copter_setting);
                break;
            case R.id.btn_preference:
                setNav();
                btn_preference.setBackgroundResource(R.mipmap.setting_page_sign_press);
                changePage(R.id.btn_preference);
                break;
            case R.id.btn_compass:
                setNav();
                btn_compass.setBackgroundResource(R.mipmap.setting_page_sign_press);
                changePage(R.id.btn_compass);
                break;
            case R.id.btnCheckFrequency:
                setNav();
                btnCheckFrequency.setBackgroundResource(R.mipmap.setting_page_sign_press);
                changePage(R.id.btnCheckFrequency);
                break;
            case R.id.btn_about:
                setNav();
                btn_about.setBackgroundResource(R.mipmap.setting_page_sign_press);
                changePage(R.id.btn_about);
                break;
        }
    }


    private void initView() {
        // Loads the copter settings page at start. No tab background is changed here.
        changePage(R.id.btn_copter_setting);
    }

    /**
     * Resets all five tabs to the normal background. Callers then set the pressed one.
     */
    private void setNav() {
        btn_copter_setting.setBackgroundResource(R.mipmap.setting_page_sign);
        btnCheckFrequency.setBackgroundResource(R.mipmap.setting_page_sign);
        btn_preference.setBackgroundResource(R.mipmap.setting_page_sign);
        btn_compass.setBackgroundResource(R.mipmap.setting_page_sign);
        btn_about.setBackgroundResource(R.mipmap.setting_page_sign);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case COMPASS_AGAIN:
                changePage(R.layout.fm_compass_check);
                break;
            case COMPASS_FINISH:
                finish();
                break;
        }
    }

    @Override
    @OnClick({R.id.btn_back})
    public void OnClickEvent(View view) {
        // The base class handling runs first, then btn_back goes through onBackPressed.
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }
}
