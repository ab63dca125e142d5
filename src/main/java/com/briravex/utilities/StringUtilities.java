package com.briravex.utilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtilities {
	public static boolean isNullOrEmpty(String value) {
		return (value == null) || value.isEmpty();
	}

	public static String join(String[] values, String separator) {
		// Every pair, the last included, is joined with the same separator.
		return join(Arrays.asList(values), separator, separator);
	}

	/**
	 * The last two values are joined with lastSeparator: "a, b and c". A null list gives "".
	 */
	public static String join(List<String> values, String separator, String lastSeparator) {
		StringBuilder builder = new StringBuilder();
		if (values != null) {
			for (int i = 0, count = values.size(); i < count; i++) {
				// One value gets no separator; two values get only lastSeparator, as in "a and b".
				if (i > 0) builder.append((i == count - 1) ? lastSeparator : separator);
				builder.append(values.get(i));
			}
		}
		return builder.toString();
	}

	/**
	 * defaultValue when the index falls outside the array.
	 */
	public static String getStringByIndex(String[] values, int index, String defaultValue) {
		return ((index >= 0) && (index < values.length)) ? values[index] : defaultValue;
	}

	/**
	 * Cuts the text to maxLength characters, the last of them an ellipsis.
	 */
	public static String reduce(String value, int maxLength) {
		// Null comes back as is. maxLength must be at least 1: "abcdef" with 4 gives "abc…".
		if ((value == null) || (value.length() <= maxLength)) return value;
		return value.substring(0, maxLength - 1) + "\u2026";
	}

	public static byte[] getBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static List<String> getList(String[] values) {
		// A modifiable copy, unlike the fixed-size list from Arrays.asList.
		return new ArrayList<String>(Arrays.asList(values));
	}
}
