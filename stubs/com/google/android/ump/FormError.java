// Stand-in for the User Messaging Platform SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.ump;

public class FormError {
	private final int iErrorCode;
	private final String iMessage;

	public FormError(int errorCode, String message) {
		iErrorCode = errorCode;
		iMessage = message;
	}

	public int getErrorCode() { return iErrorCode; }

	public String getMessage() { return iMessage; }
}
