// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);
	void onBillingServiceDisconnected();
}
