package com.briravex.utilities;

public class NumberUtilities {
	/**
	 * 0 when the text is not a number.
	 */
	public static int parseInt(String value) {
		try {
			// Trimmed, so " 42 " gives 42; a null value also ends in the catch and gives 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
