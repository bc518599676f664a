/*
 * Shows the app version and the firmware version stored in preferences, and starts an update check
 * when the check-update button is tapped. The check itself is handed to
 * VersionUpdateActivity.checkAppVersion. This fragment only listens for the no-update outcome,
 * which arrives as an event on the main thread.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;

/**
 * 关于：App 与固件版本，检查更新（有新版本时打开 VersionUpdateActivity，没有时收到 NONE_UPDATE）
 */
public class UpdateSettingFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_update_setting, container, false);
        // The firmware version is read from the stored preferences; a blank or missing value is
        // shown as "--".
        String firmware = PreferenceUtil.getString("FIRMWARE_VERSION");
        ((TextView) view.findViewById(R.id.tv_app_version)).setText(getString(R.string.setting_app_version_text)
                + VersionUpdateActivity.getVerName(getActivity()));
        ((TextView) view.findViewById(R.id.tv_firmware_version)).setText(getString(R.string.setting_firmware_version_text)
                + (StringUtil.isBlank(firmware) ? "--" : firmware));
        // The fragment is the button's listener, so onClick has no id check.
        view.findViewById(R.id.btn_check_update).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        VersionUpdateActivity.checkAppVersion(getActivity());
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        // Other event types reach this method too and are ignored.
        if (event.getEventType() == EventType.NONE_UPDATE) {
            ToastUtil.showShortToast(getActivity(), R.string.setting_none_update_text);
        }
    }
}
