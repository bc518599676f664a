package com.app.ehang.copter.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

/**
 * View helpers.
 */
public class WidgetUtil {

	/** Scrolls the scroll view so that the bottom of its content shows. */
	public static void scrollToBottom(final ScrollView scroll, final View inner) {
		scroll.post(new Runnable() {
			@Override
			public void run() {
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				scroll.scrollTo(0, Math.max(offset, 0));
			}
		});
	}

	/** Hides the soft keyboard that edits the view. */
	public static void hideSoftInput(View view) {
		InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
