/*
 * First stage of compass calibration. When the copter link is up, the start button disables
 * itself, clears the shared GhostBaseActivity.compassList and asks the copter for sensor data.
 * Each later GET_COMPASS_DATA event shows the sample count. At STEP_SAMPLES it clears the started
 * flag and posts COMPASS_AGAIN, which leads to the second stage.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ToastUtil;

import de.greenrobot.event.EventBus;

/**
 * 指南针校准第一步：请求飞行器的传感器数据，水平旋转采集够数据后进入第二步（COMPASS_AGAIN）
 */
public class MagneticCompassFragment extends BaseFragment implements View.OnClickListener {

    /** 每一步要采集的指南针数据个数 */
    static final int STEP_SAMPLES = 30;

    private View view;
    /**
     * Data events that arrive before the button is pressed are ignored.
     */
    private boolean started = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_magnetic_compass, container, false);
        view.findViewById(R.id.btn_compass_start).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!BaseActivity.isConnectBluetooth()) {
            ToastUtil.showShortToast(getActivity(), R.string.setting_not_connected_text);
            return;
        }
        // Disabled so a second press cannot clear the list during collection; nothing here enables
        // it again.
        v.setEnabled(false);
        started = true;
        GhostBaseActivity.compassList.clear();
        BaseActivity.copterClient.getCopterSENSORSData();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        if (started && event.getEventType() == EventType.GET_COMPASS_DATA) {
            int count = GhostBaseActivity.compassList.size();
            ((TextView) view.findViewById(R.id.tv_compass_count)).setText(getString(R.string.setting_compass_count_text, count));
            if (count >= STEP_SAMPLES) {
                // Cleared before posting so later data events do not post COMPASS_AGAIN again.
                started = false;
                EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_AGAIN));
            }
        }
    }
}
