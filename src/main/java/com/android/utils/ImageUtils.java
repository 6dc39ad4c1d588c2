package com.android.utils;

import android.graphics.Bitmap;

public class ImageUtils {

	/**
	 * src scaled to width x height; src itself when a size is not positive, null when src is
	 * null.
	 */
	public static Bitmap getResizeImage(Bitmap src, int width, int height) {
		try {
			if (src == null || width <= 0 || height <= 0) {
				return src;
			}
			return Bitmap.createScaledBitmap(src, width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return src;
	}
}
