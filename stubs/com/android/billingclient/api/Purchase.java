// Stand-in for the Play Billing library, which no registry here serves (see README): only the members the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Holds one purchase; getPurchaseState always gives PURCHASED in this stub, unlike Play Billing,
 * which can also report PENDING.
 */
public class Purchase {
	public static class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String iOrderId, iSku, iPurchaseToken;
	private final long iPurchaseTime;
	boolean iAcknowledged = false;

	Purchase(String orderId, String sku, String purchaseToken, long purchaseTime) {
		iOrderId = orderId;
		iSku = sku;
		iPurchaseToken = purchaseToken;
		iPurchaseTime = purchaseTime;
	}

	public String getOrderId() { return iOrderId; }

	public List<String> getSkus() { return Collections.singletonList(iSku); }

	public int getPurchaseState() { return PurchaseState.PURCHASED; }

	public long getPurchaseTime() { return iPurchaseTime; }

	public boolean isAcknowledged() { return iAcknowledged; }

	public String getPurchaseToken() { return iPurchaseToken; }
}
