/*
 * Second stage of compass calibration. On each GET_COMPASS_DATA event it shows how many samples
 * the shared GhostBaseActivity.compassList holds. Once the count reaches twice
 * MagneticCompassFragment.STEP_SAMPLES (60), it fits new offsets. This stage does not clear the
 * list, so the count includes the first stage's samples. GET_SENSOR_OFFSET supplies the copter's
 * current offsets, which are removed from each sample before the fit. The result goes to
 * copterClient.setCompassParam and COMPASS_FINISH is posted.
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
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.bean.SensorOffsetBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 指南针校准第二步：再采集一组数据，算出新的磁偏移写入飞行器，完成后关闭设置界面（COMPASS_FINISH）
 */
public class CompassCheckFragment extends BaseFragment {

    private View view;
    /** 飞行器当前的磁偏移，采集到的数据已加上它 */
    private SensorOffsetBean offset = new SensorOffsetBean(0, 0, 0);
    /**
     * Set before the fit so later data events never write the offsets a second time.
     */
    private boolean finished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_compass_check, container, false);
        return view;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GET_SENSOR_OFFSET:
                offset = (SensorOffsetBean) event.getArgs();
                break;
            case GET_COMPASS_DATA:
                int count = GhostBaseActivity.compassList.size();
                ((TextView) view.findViewById(R.id.tv_compass_count)).setText(getString(R.string.setting_compass_count_text, count));
                if (!finished && count >= 2 * MagneticCompassFragment.STEP_SAMPLES) {
                    finished = true;
                    finishCalibration();
                }
                break;
        }
    }

    /**
     * 去掉当前偏移后，各轴最小值与最大值的中点即磁场球心，新的偏移把球心移回原点
     */
    private void finishCalibration() {
        // The extremes start at the opposite ends, so the first sample sets both; -Float.MAX_VALUE
        // is used because Float.MIN_VALUE is the smallest positive float, not the most negative.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Iterates over a copy of the shared list rather than the list itself.
        for (CompassBean bean : new ArrayList<CompassBean>(GhostBaseActivity.compassList)) {
            float[] raw = {bean.xmag - offset.mag_ofs_x, bean.ymag - offset.mag_ofs_y, bean.zmag - offset.mag_ofs_z};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], raw[i]);
                max[i] = Math.max(max[i], raw[i]);
            }
        }
        Map<String, Float> map = new LinkedHashMap<String, Float>();
        // Example: X values running from -120 to 80 have centre -20, so COMPASS_OFS_X becomes 20.
        map.put("COMPASS_OFS_X", -(min[0] + max[0]) / 2);
        map.put("COMPASS_OFS_Y", -(min[1] + max[1]) / 2);
        map.put("COMPASS_OFS_Z", -(min[2] + max[2]) / 2);
        // The LinkedHashMap passes X, Y and Z in insertion order.
        BaseActivity.copterClient.setCompassParam(map);
        ToastUtil.showShortToast(getActivity(), R.string.setting_compass_success_text);
        EventBus.getDefault().post(new MessageEvent(EventType.COMPASS_FINISH));
    }
}
