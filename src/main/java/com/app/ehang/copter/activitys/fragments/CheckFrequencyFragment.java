/*
 * Toggles pairing from one button. Each click, when the copter link is up, flips the pairing flag,
 * posts PAIRING or STOP_PAIR for the main screen and updates the button and state texts.
 * PAIR_SUCCESS clears the flag and shows success, and destroying the fragment while pairing posts
 * STOP_PAIR.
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
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ToastUtil;

import de.greenrobot.event.EventBus;

/**
 * 对频：主界面收到 PAIRING / STOP_PAIR 让飞行器开始或停止对频，对频成功时收到 PAIR_SUCCESS
 */
public class CheckFrequencyFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    /**
     * Sets the button label and decides which event the next click posts; it starts false, so the
     * first click starts pairing.
     */
    private boolean pairing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_check_frequency, container, false);
        view.findViewById(R.id.btn_pair).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // With no link nothing is posted and the flag stays as it was, so the screen does not
        // claim pairing that was never requested.
        if (!BaseActivity.isConnectBluetooth()) {
            ToastUtil.showShortToast(getActivity(), R.string.setting_not_connected_text);
            return;
        }
        setPairing(!pairing);
        EventBus.getDefault().post(new MessageEvent(pairing ? EventType.PAIRING : EventType.STOP_PAIR));
        ((TextView) view.findViewById(R.id.tv_pair_state)).setText(pairing ? R.string.setting_pairing_text : R.string.setting_pair_tip_text);
    }

    /**
     * Changes the flag and the button label together so they never disagree.
     */
    private void setPairing(boolean pairing) {
        this.pairing = pairing;
        ((TextView) view.findViewById(R.id.btn_pair)).setText(pairing ? R.string.setting_pair_stop_text : R.string.setting_pair_start_text);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        if (event.getEventType() == EventType.PAIR_SUCCESS) {
            setPairing(false);
            ((TextView) view.findViewById(R.id.tv_pair_state)).setText(R.string.setting_pair_success_text);
        }
    }

    @Override
    public void onDestroy() {
        // 离开时仍在对频则停止
        if (pairing) {
            EventBus.getDefault().post(new MessageEvent(EventType.STOP_PAIR));
        }
        super.onDestroy();
    }
}
