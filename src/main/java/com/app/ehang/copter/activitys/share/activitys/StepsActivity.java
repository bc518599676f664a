/*
 * Shows the steps for joining the ball camera's Wi-Fi network, with the SSID from StaticValues
 * filled into the step text. Tapping Next opens the thumbnail screen.
 */
package com.app.ehang.copter.activitys.share.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.share.value.StaticValues;

/***
 * @desc 连接球形相机的步骤说明，进入相机照片界面
 **/
public class StepsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_share_steps);
        ((TextView) findViewById(R.id.tvStepWifi)).setText(String.format(getString(R.string.share_step_wifi), StaticValues.sBallCameraWifiSSID));
        findViewById(R.id.btStepsNext).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btStepsNext registers this listener, so the id check is the single case handled.
        if (v.getId() == R.id.btStepsNext) {
            // No finish() is called, so this screen stays underneath ThumbnailActivity.
            startActivity(new Intent(this, ThumbnailActivity.class));
        }
    }
}
