/*
 * Shows and edits the stored CopterSetting through DataBaseThread.DB_queue. On creation it queues
 * a Type 1003 request, and READ_COPTER_SETTING_SUCCESS labels each button with its name and the
 * text of the current value. A click moves that setting to its next enum constant and queues Type
 * 1002 with the changed setting. SAVE_COPTER_SETTING_SUCCESS queues 1003 again, so the buttons
 * show what was stored.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.DataBaseThread;

/**
 * 偏好设置：CopterSetting 的各项，点击切换到下一个值并保存
 */
public class PreferencesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * BUTTON_IDS, LABELS, VALUES and the current array in onEventMainThread share one order. An
     * enum's ordinal indexes the string array at the same position, so each array needs at least
     * as many entries as its enum has constants.
     */
    private static final int[] BUTTON_IDS = {R.id.btn_unit, R.id.btn_manual_mode, R.id.btn_gimbal_type, R.id.btn_gimbal_pitch,
            R.id.btn_map_type, R.id.btn_horizon, R.id.btn_pointing, R.id.btn_pilot_lamp};
    private static final int[] LABELS = {R.string.setting_unit_text, R.string.setting_manual_mode_text, R.string.setting_gimbal_type_text,
            R.string.setting_gimbal_pitch_text, R.string.setting_map_type_text, R.string.setting_horizon_text,
            R.string.setting_pointing_text, R.string.setting_pilot_lamp_text};
    private static final int[] VALUES = {R.array.setting_unit_values, R.array.setting_manual_mode_values, R.array.setting_gimbal_type_values,
            R.array.setting_gimbal_pitch_values, R.array.setting_map_type_values, R.array.setting_show_values,
            R.array.setting_on_off_values, R.array.setting_on_off_values};

    private View view;
    private CopterSetting setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_preferences, container, false);
        for (int id : BUTTON_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        DataBaseThread.DB_queue.offer(new Type(1003, null));
        return view;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case READ_COPTER_SETTING_SUCCESS:
                // A null answer falls back to CopterSetting.getDefault(), so the buttons still get
                // values and clicks work.
                setting = event.getArgs() == null ? CopterSetting.getDefault() : (CopterSetting) event.getArgs();
                Enum<?>[] current = {setting.getUnit(), setting.getManualMode(), setting.getGimbalType(), setting.getGimbalPitch(),
                        setting.getMapType(), setting.getHorizonType(), setting.getPointingMode(), setting.getPilotLampType()};
                for (int i = 0; i < BUTTON_IDS.length; i++) {
                    ((TextView) view.findViewById(BUTTON_IDS[i])).setText(getString(LABELS[i])
                            + getResources().getStringArray(VALUES[i])[current[i].ordinal()]);
                }
                break;
            case SAVE_COPTER_SETTING_SUCCESS:
                // 重新读取，界面与主界面的 copterSetting 都更新为保存后的设置
                DataBaseThread.DB_queue.offer(new Type(1003, null));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before the first setting arrives are ignored, because there is nothing yet to
        // change or save.
        if (setting == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_unit:
                setting.setUnit(next(setting.getUnit()));
                break;
            case R.id.btn_manual_mode:
                setting.setManualMode(next(setting.getManualMode()));
                break;
            case R.id.btn_gimbal_type:
                setting.setGimbalType(next(setting.getGimbalType()));
                break;
            case R.id.btn_gimbal_pitch:
                setting.setGimbalPitch(next(setting.getGimbalPitch()));
                break;
            case R.id.btn_map_type:
                setting.setMapType(next(setting.getMapType()));
                break;
            case R.id.btn_horizon:
                setting.setHorizonType(next(setting.getHorizonType()));
                break;
            case R.id.btn_pointing:
                setting.setPointingMode(next(setting.getPointingMode()));
                break;
            case R.id.btn_pilot_lamp:
                setting.setPilotLampType(next(setting.getPilotLampType()));
                break;
        }
        // The save is queued after any handled click; the button text changes only when the save
        // answer triggers the reread.
        DataBaseThread.DB_queue.offer(new Type(1002, setting));
    }

    private static <E extends Enum<E>> E next(E value) {
        E[] all = value.getDeclaringClass().getEnumConstants();
        // Wraps to the first constant after the last; with three constants, ordinal 2 gives (2 +
        // 1) % 3 = 0.
        return all[(value.ordinal() + 1) % all.length];
    }
}
