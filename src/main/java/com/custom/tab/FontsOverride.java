package com.custom.tab;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces the default typefaces with a font from the assets.
 */
public class FontsOverride {

	/**
	 * Loads folderPath/fontName from the assets and puts it in place of Typeface's default fields.
	 */
	public static void setDefaultFont(Context context, String folderPath, String fontName) {
		try {
			// A missing asset throws here, and then no field is replaced.
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), folderPath + "/" + fontName);
			for (String name : new String[]{"DEFAULT", "SANS_SERIF", "SERIF", "MONOSPACE"}) {
				// Fields are replaced one by one; a failure midway leaves the earlier ones already
				// replaced.
				Field field = Typeface.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, typeface);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
