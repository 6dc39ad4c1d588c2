package com.android.utils.lang;

public class TeluguHandler {

	/**
	 * Returns the text unchanged: the platform shapes and orders this script itself, and callers
	 * look the words up in the original sentence.
	 */
	public static String format(String text) {
		// A null text comes back as null, the same reference.
		return text;
	}
}
