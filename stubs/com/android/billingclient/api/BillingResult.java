// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

public class BillingResult {
	private final int iResponseCode;
	private final String iDebugMessage;

	BillingResult(int responseCode, String debugMessage) {
		iResponseCode = responseCode;
		iDebugMessage = debugMessage;
	}

	public int getResponseCode() { return iResponseCode; }

	public String getDebugMessage() { return iDebugMessage; }
}
