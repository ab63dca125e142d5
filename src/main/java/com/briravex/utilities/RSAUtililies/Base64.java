package com.briravex.utilities.RSAUtililies;

public class Base64 {
	public static String encode(byte[] data) {
		// Standard alphabet with padding and no line breaks.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks and spaces in the text are skipped.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
