// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

public class BillingFlowParams {
	final SkuDetails iSkuDetails;

	private BillingFlowParams(SkuDetails skuDetails) { iSkuDetails = skuDetails; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private SkuDetails iSkuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails) {
			iSkuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() { return new BillingFlowParams(iSkuDetails); }
	}
}
