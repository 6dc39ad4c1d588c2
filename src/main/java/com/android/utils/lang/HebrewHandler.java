package com.android.utils.lang;

public class HebrewHandler {

	/**
	 * Returns the text unchanged: the platform shapes and orders this script itself, and callers
	 * look the words up in the original sentence.
	 */
	public static String formatHebrew(String text) {
		// A null text comes back as null, the same reference.
		return text;
	}
}
