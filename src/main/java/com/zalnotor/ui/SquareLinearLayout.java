/*
 * Keeps this linear layout square by replacing its measured size with one side length taken from
 * the width and height constraints.
 */
package com.zalnotor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

	@SuppressLint("NewApi")
	public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// With neither side limited there is no size to copy, so each side is set to 100 pixels.
		if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec
				.UNSPECIFIED) {
			width = 100;
		} else if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec
				.UNSPECIFIED) {
			// only one side is constrained: use the larger of the two sizes
			width = (width <= height) ? height : width;
		} else width = (width > height) ? height : width;

		// When both sides are limited, the smaller one wins: AT_MOST 300 by EXACTLY 200 gives 200
		// by 200. The children are first measured with the original specs, and only then is the
		// result overwritten with the square size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, width);
	}

}
