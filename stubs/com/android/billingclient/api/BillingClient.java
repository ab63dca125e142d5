// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
// The store answers unpaid: setup succeeds, the purchases query returns what was bought (nothing, unless a
// test completes a purchase with completePurchase), and every purchase flow ends cancelled by the user.
// Callbacks come later on the main thread, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int DEVELOPER_ERROR = 5;
	}

	public static class SkuType {
		public static final String INAPP = "inapp";
	}

	private static BillingClient iLastClient = null;

	private final Handler iHandler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener iListener;
	private final List<Purchase> iPurchases = new ArrayList<>();
	private boolean iReady = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		iListener = listener;
		iLastClient = this;
	}

	public static Builder newBuilder(Context context) { return new Builder(); }

	public static class Builder {
		private PurchasesUpdatedListener iListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			iListener = listener;
			return this;
		}

		public Builder enablePendingPurchases() { return this; }

		public BillingClient build() { return new BillingClient(iListener); }
	}

	private static BillingResult result(int code) { return new BillingResult(code, null); }

	public boolean isReady() { return iReady; }

	public void startConnection(final BillingClientStateListener listener) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				iReady = true;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK));
			}
		});
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
		final List<Purchase> purchases = new ArrayList<>(iPurchases);
		iHandler.post(new Runnable() {
			@Override
			public void run() { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases); }
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.iSkus) details.add(new SkuDetails(sku));
		iHandler.post(new Runnable() {
			@Override
			public void run() { listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details); }
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		iHandler.post(new Runnable() {
			@Override
			public void run() { iListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null); }
		});
		return result(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		int code = BillingResponseCode.DEVELOPER_ERROR;
		for (Purchase purchase : iPurchases) {
			if (purchase.getPurchaseToken().equals(params.iPurchaseToken)) {
				purchase.iAcknowledged = true;
				code = BillingResponseCode.OK;
			}
		}
		final int responseCode = code;
		if (listener != null) iHandler.post(new Runnable() {
			@Override
			public void run() { listener.onAcknowledgePurchaseResponse(result(responseCode)); }
		});
	}

	/** For tests only: the store completes a purchase of the SKU on the last client built, as a paying user would. */
	public static void completePurchase(String sku) {
		final BillingClient client = iLastClient;
		final Purchase purchase = new Purchase("order-" + (client.iPurchases.size() + 1), sku, "token-" + System.nanoTime(), System.currentTimeMillis());
		client.iPurchases.add(purchase);
		client.iHandler.post(new Runnable() {
			@Override
			public void run() {
				List<Purchase> purchases = new ArrayList<>();
				purchases.add(purchase);
				client.iListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
			}
		});
	}
}
