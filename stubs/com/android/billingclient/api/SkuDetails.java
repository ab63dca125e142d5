// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

public class SkuDetails {
	final String iSku;

	SkuDetails(String sku) { iSku = sku; }
}
