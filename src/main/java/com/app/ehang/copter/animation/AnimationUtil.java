package com.app.ehang.copter.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Animations shared by the screens.
 */
public class AnimationUtil {

	/**
	 * A full turn about the view's centre at even speed, taking duration ms; repeatCount -1 turns
	 * for ever.
	 */
	public static Animation rotation(int duration, int repeatCount) {
		RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setRepeatCount(repeatCount);
		animation.setInterpolator(new LinearInterpolator());
		return animation;
	}
}
