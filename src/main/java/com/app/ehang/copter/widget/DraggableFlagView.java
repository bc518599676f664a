/*
 * A TextView that adds the two standard view constructors and declares a callback interface for
 * when the flag is dismissed.
 */
package com.app.ehang.copter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 未读消息的小红点. Its listener hears when the flag is dismissed.
 */
public class DraggableFlagView extends TextView {

	public interface OnDraggableFlagViewListener {
		void onFlagDismiss(DraggableFlagView view);
	}

	public DraggableFlagView(Context context) {
		super(context);
	}

	public DraggableFlagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
