// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final List<String> iSkus;

	private SkuDetailsParams(List<String> skus) { iSkus = skus; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private List<String> iSkus = new ArrayList<>();

		/**
		 * The type is ignored here, unlike the library, which queries by it.
		 */
		public Builder setType(String type) { return this; }

		public Builder setSkusList(List<String> skus) {
			iSkus = new ArrayList<>(skus);
			return this;
		}

		public SkuDetailsParams build() { return new SkuDetailsParams(iSkus); }
	}
}
