/*
 * Small helpers over StringBuffer: clearing, appending that ignores null, replacing contents, and
 * reading text where an empty buffer yields null instead of an empty string.
 */
package com.briravex.utilities;

public class StringBufferUtilities {
	public static StringBuffer clear(StringBuffer buffer) {
		return buffer.delete(0, buffer .length());
	}

	public static StringBuffer append(StringBuffer buffer, String data) {
		return (data != null) ? buffer.append(data) : buffer;
	}

	public static StringBuffer set(StringBuffer buffer, String data) {
		return append(clear(buffer), data);
	}
	
	public static String toString(StringBuffer buffer) {
		return (buffer.length() > 0) ? buffer.substring(0) : null;
	}
	
	public static String toString(StringBuffer buffer, int start, int end) {
		return buffer.substring(start, end);
	}
}
