// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	final String iPurchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken) { iPurchaseToken = purchaseToken; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private String iPurchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			iPurchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(iPurchaseToken); }
	}
}
