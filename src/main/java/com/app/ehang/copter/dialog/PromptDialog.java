package com.app.ehang.copter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.DialogMessage;

/**
 * 提示对话框: title, message and up to three buttons, as the DialogMessage gives them. A button
 * shows only when it has a title; a click runs its listener, then closes the dialog.
 */
public class PromptDialog extends Dialog {

	public PromptDialog(Activity activity, DialogMessage message) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_prompt);
		setCanceledOnTouchOutside(message.isCanceledOnTouchOutside());
		((TextView) findViewById(R.id.tv_title)).setText(message.getTitle());
		((TextView) findViewById(R.id.tv_message)).setText(message.getMessage());
		initButton(R.id.btn_left, message.getBtnLeftTitle(), message.getBtnLeftListener());
		initButton(R.id.btn_center, message.getBtnCenterTitle(), message.getBtnCenterListener());
		initButton(R.id.btn_right, message.getBtnRightTile(), message.getBtnRightListener());
	}

	private void initButton(int id, String title, final View.OnClickListener listener) {
		if (title == null) {
			return;
		}
		Button button = (Button) findViewById(id);
		button.setText(title);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dismiss();
			}
		});
	}
}
