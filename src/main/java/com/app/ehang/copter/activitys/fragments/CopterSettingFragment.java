/*
 * Reads and writes copter parameters by queuing Parameter requests on
 * ParameterThread.Parameter_queue. On creation it queues reads of the three edit-box parameters,
 * the three lamp parameters and the three rate PID parameters, plus waypoint 1 for the take-off
 * height. GET_PARAMETER events store values, update the matching field and recheck the model from
 * the PID values through CopterInfo. Save queues writes for non-blank edit boxes and for lamps
 * whose value was read. When a take-off height is entered, it also queues a two-point route of
 * waypoint 0 and waypoint 1.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 飞行器设置：机型（由PID参数识别），返航高度、航点速度与指示灯参数的读写，起升高度为飞行器的起飞航线（航点1）
 */
public class CopterSettingFragment extends BaseFragment implements View.OnClickListener {

    /** 输入框对应的飞行器参数 */
    private static final String[] KEYS = {Parameter.RTL_ALT, Parameter.RTL_ALT_FINAL, Parameter.WPNAV_SPEED};
    /**
     * Parallel to KEYS, as LAMP_IDS is to LAMPS: index i of one array pairs with index i of the
     * other.
     */
    private static final int[] EDIT_IDS = {R.id.et_rtl_alt, R.id.et_rtl_alt_final, R.id.et_wpnav_speed};
    /** 指示灯开关对应的飞行器参数（1 开，0 关） */
    private static final String[] LAMPS = {Parameter.NOTI_GPSLED, Parameter.NOTI_HEADLED, Parameter.NOTI_ARMLED};
    private static final int[] LAMP_IDS = {R.id.cb_gps_led, R.id.cb_head_led, R.id.cb_arm_led};

    /**
     * A fresh map for each fragment, filled only by parameter answers; the save step uses it to
     * know which lamps were read.
     */
    private final Map<String, Float> values = CopterInfo.getReadMap();
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_copter_setting, container, false);
        view.findViewById(R.id.btn_save_parameter).setOnClickListener(this);
        for (String key : KEYS) {
            read(key);
        }
        for (String key : LAMPS) {
            read(key);
        }
        for (String key : CopterInfo.PID_KEYS) {
            read(key);
        }
        ParameterThread.Parameter_queue.offer(new Parameter(Parameter.Type.GET_WP, 1));
        // Called with null, so no field changes and only the model line is drawn, showing "--"
        // until all three PID values have arrived.
        show(null);
        return view;
    }

    private void read(String key) {
        ParameterThread.Parameter_queue.offer(new Parameter(Parameter.Type.READ_PARAMETER, key));
    }

    private void write(String key, float value) {
        ParameterThread.Parameter_queue.offer(new Parameter(Parameter.Type.WRITE_PARAMETER, key, value));
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        if (event.getEventType() == EventType.GET_PARAMETER) {
            Parameter parameter = (Parameter) event.getArgs();
            // Only the waypoint answer with key "1" fills the take-off height; other waypoints are
            // ignored.
            if (parameter.getType() == Parameter.Type.PARAMETER) {
                values.put(parameter.getKey(), parameter.getValue());
                show(parameter.getKey());
            } else if (parameter.getType() == Parameter.Type.WAY_POINT && "1".equals(parameter.getKey())) {
                ((EditText) view.findViewById(R.id.et_take_off_alt)).setText(String.valueOf(parameter.getLocationwp().alt));
            }
        }
    }

    /**
     * 显示刚读到的参数和由PID识别的机型
     */
    private void show(String key) {
        // For a null key or a PID key, indexOf gives -1 and no edit box or lamp changes.
        int i = Arrays.asList(KEYS).indexOf(key);
        if (i >= 0) {
            ((EditText) view.findViewById(EDIT_IDS[i])).setText(String.valueOf(values.get(key)));
        }
        i = Arrays.asList(LAMPS).indexOf(key);
        if (i >= 0) {
            ((CheckBox) view.findViewById(LAMP_IDS[i])).setChecked(values.get(key) != 0);
        }
        String pid = CopterInfo.getPID(values);
        ((TextView) view.findViewById(R.id.tv_copter_model)).setText(getString(R.string.setting_copter_model_text)
                + (pid == null ? "--" : pid));
    }

    /**
     * 保存：写入已读到或已填写的参数，飞行器回传的参数值再刷新界面；填写了起升高度时写入起飞航线（航点0、航点1）
     */
    @Override
    public void onClick(View v) {
        if (!BaseActivity.isConnectBluetooth()) {
            ToastUtil.showShortToast(getActivity(), R.string.setting_not_connected_text);
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            String text = ((EditText) view.findViewById(EDIT_IDS[i])).getText().toString();
            // Blank boxes are skipped, so a value that was never read or typed is not written.
            if (!StringUtil.isBlank(text)) {
                write(KEYS[i], Float.parseFloat(text));
            }
        }
        for (int i = 0; i < LAMPS.length; i++) {
            // A lamp is written only after the copter has reported it, so an untouched unchecked
            // box is never sent as 0 before the real value is known.
            if (values.get(LAMPS[i]) != null) {
                write(LAMPS[i], ((CheckBox) view.findViewById(LAMP_IDS[i])).isChecked() ? 1 : 0);
            }
        }
        String takeOff = ((EditText) view.findViewById(R.id.et_take_off_alt)).getText().toString();
        if (!StringUtil.isBlank(takeOff)) {
            // Queued in order: a count of 2, then waypoint 0, then waypoint 1 carrying
            // TAKE_OFF_ARL and the entered height.
            Parameter count = new Parameter(Parameter.Type.SET_WAP_POINT_COUNT, 0);
            count.setWay_point_count(2);
            ParameterThread.Parameter_queue.offer(count);
            ParameterThread.Parameter_queue.offer(new Parameter(Parameter.Type.SET_FIRST_WP, 0));
            ParameterThread.Parameter_queue.offer(new Parameter(Parameter.Type.SET_SECOND_WP, Parameter.TAKE_OFF_ARL, Float.parseFloat(takeOff)));
        }
    }

    /**
     * 机型信息：各机型出厂的俯仰角速度PID（横滚与俯仰相同）
     */
    public static class CopterInfo {

        /** 识别机型所读的参数 */
        static final String[] PID_KEYS = {"RATE_PIT_P", "RATE_PIT_I", "RATE_PIT_D"};

        /** 已知机型，"000" 为未区分机型的出厂参数 */
        public static final List<String> pids = Arrays.asList("212", "221", "211", "222", "122", "000");

        /** 与 pids 同序：RATE_PIT_P, RATE_PIT_I, RATE_PIT_D */
        private static final float[][] PID_VALUES = {
                {0.12f, 0.08f, 0.003f},
                {0.14f, 0.09f, 0.004f},
                {0.16f, 0.10f, 0.005f},
                {0.18f, 0.11f, 0.006f},
                {0.20f, 0.12f, 0.007f},
                {0.15f, 0.10f, 0.004f}};

        /**
         * 新的参数表，用来收集读到的PID参数
         */
        public static Map<String, Float> getReadMap() {
            return new HashMap<String, Float>();
        }

        /**
         * 与读到的PID参数相符的机型，没有相符的返回 null
         */
        public static String getPID(Map<String, Float> map) {
            // Rows are tried in pids order and the first full match wins; for example P 0.16, I
            // 0.10, D 0.005 matches row 2 and returns "211".
            for (int i = 0; i < PID_VALUES.length; i++) {
                boolean same = true;
                for (int j = 0; j < PID_KEYS.length; j++) {
                    Float value = map.get(PID_KEYS[j]);
                    // The 0.0001 tolerance absorbs float rounding; a missing key makes the row
                    // fail, and &= keeps it failed for the remaining keys.
                    same &= value != null && Math.abs(value - PID_VALUES[i][j]) < 0.0001f;
                }
                if (same) {
                    return pids.get(i);
                }
            }
            return null;
        }
    }
}
