package com.android.utils.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

public class AnimationFactory {

	public static enum FlipDirection {
		LEFT_RIGHT
	}

	/**
	 * A flip as two plain animations: [0] folds the outgoing view to zero width in the first
	 * half of duration, [1] unfolds the incoming view in the second half.
	 */
	public static Animation[] flipAnimation(View fromView, View toView, FlipDirection dir, long duration, Interpolator interpolator) {
		// Odd durations give the extra millisecond to the second half: 301 ms splits into 150 out
		// and 151 in.
		long half = duration / 2;
		// Only x scales, about the view's centre, so the view folds to a vertical line.
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(half);
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(duration - half);
		// The incoming half waits for the outgoing one, so both animations can be started
		// together.
		in.setStartOffset(half);
		if (interpolator != null) {
			out.setInterpolator(interpolator);
			in.setInterpolator(interpolator);
		}
		return new Animation[]{out, in};
	}
}
