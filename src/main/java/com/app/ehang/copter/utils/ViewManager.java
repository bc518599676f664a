package com.app.ehang.copter.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.ChatDetailBean;

/**
 * 聊天界面的气泡: adds text and picture bubbles to a chat layout.
 */
public class ViewManager {

	private Activity activity;

	public ViewManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A text I sent.
	 */
	public void createMyChat(String content, LinearLayout layout) {
		layout.addView(textView(R.layout.adapter_chat_me, content, layout));
	}

	/**
	 * A stored or received message: text (detailType 2) or picture (3); type 0 is mine, 1 the
	 * friend's (a received picture is kept under its name in the receive folder).
	 */
	public void createChat(ChatDetailBean bean, LinearLayout layout, Activity activity, boolean land) {
		boolean mine = bean.getType() == 0;
		if (bean.getDetailType() == 3) {
			String path = mine ? bean.getContent() : CopterUtil.newInstance().getRevFileDir() + bean.getContent();
			layout.addView(fileView(layout, mine, path));
		} else {
			layout.addView(textView(mine ? R.layout.adapter_chat_me : R.layout.adapter_chat_other,
					bean.getContent(), layout));
		}
	}

	/**
	 * A picture being sent or received; its bubble is cached under key so the transfer's progress
	 * can be shown on it.
	 */
	public void createFileChat(LinearLayout layout, String key, boolean mine, String path, Activity activity,
			boolean land) {
		View view = fileView(layout, mine, path);
		CopterUtil.newInstance().getCache().put(key, view);
		layout.addView(view);
	}

	public void removeAllView(LinearLayout layout) {
		layout.removeAllViews();
	}

	private View textView(int layoutId, String content, LinearLayout layout) {
		View view = LayoutInflater.from(activity).inflate(layoutId, layout, false);
		((TextView) view.findViewById(R.id.chatlist_text)).setText(content);
		return view;
	}

	private View fileView(LinearLayout layout, boolean mine, String path) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.adapter_chat_file, layout,
				false);
		view.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
		CopterUtil.newInstance().initBitmapUtils().display((ImageView) view.findViewById(R.id.image_bg), path);
		return view;
	}
}
