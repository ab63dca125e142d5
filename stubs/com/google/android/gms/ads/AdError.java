// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.gms.ads;

public class AdError {
	protected final int iCode;
	protected final String iMessage;

	public AdError(int code, String message) {
		iCode = code;
		iMessage = message;
	}
}
