/*
 * Tracks whether the user owns the in-app product whose SKU is the app package name plus ".pro",
 * using the Play Billing client. Setup, purchase queries and purchase updates all end in
 * onPurchasesUpdated, which acknowledges new purchases and decides the owned state.
 * onProPackageBuyStateChanged then stores that state, records the verification time in preferences
 * and broadcasts it. A buy request parks the activity in iActivity; once the service is ready the
 * SKU details are fetched and the billing flow is launched on that activity.
 * iSynchronizationObject guards iActivity, iConnecting and the owned-state update.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.Arrays;
import java.util.List;

public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
	/**
	 * Both broadcasts carry a boolean under EXTRA_STATE: whether the product is owned, or whether
	 * billing is available.
	 */
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
	public static final String EXTRA_STATE = "state";
	
	/**
	 * How long a cached owned result is trusted (12 hours) before hasPayedFor triggers a new
	 * query; a not-owned result is rechecked after one hour.
	 */
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 60 * DateUtils.MINUTE_IN_MILLIS;
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 60 * DateUtils.MINUTE_IN_MILLIS;
	private static final String PRO_PACKAGE_SUFFIX = ".pro";
	
	private final Object iSynchronizationObject = new Object();
	private final String iProPackageName;
	private final Context iContext;
	private final BillingClient iBillingClient;
	private boolean iBillingSupported = false;
	private boolean iHasPayedFor = false;
	private Activity iActivity = null;
	/**
	 * True while a startConnection call is outstanding, so repeated connect calls do not start a
	 * second one.
	 */
	private boolean iConnecting = false;
	
	InAppPurchaseObserver(final Context context) {
		iContext = context;
		iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
		showLog("Trying to setup billing service");
		// This object receives purchase updates, and pending purchases are enabled; the connection
		// starts at once so the owned state is known early.
		iBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		connect();
	}
	
	private void showLog(final Exception exception) {
		LogUtilities.show(this, exception);
	}

	private void showLog(final String message) {
		LogUtilities.show(this, message);
	}

	/**
	 * Writes the response code, adding the debug message only when it is non-empty.
	 */
	private void showLog(final BillingResult result, final String context) {
		final String message = result.getDebugMessage();
		showLog(String.format("%s completion result is %s", context, String.format(StringUtilities.isNullOrEmpty(message) ? "%d" : "%d (%s)", result.getResponseCode(), message)));
	}

	private void connect() {
		showLog("Trying to connect to billing service");
		synchronized (iSynchronizationObject) {
			// When already connected, the connected handling runs directly instead of waiting for
			// a setup callback.
			if (iBillingClient.isReady()) onBillingServiceConnected();
			else {
				if (!iConnecting) {
					iConnecting = true;
					iBillingClient.startConnection(InAppPurchaseObserver.this);						
				}
			}
		}
	}
	
	private void queryPurchases() {
		// A purchase query happens as a side effect of connecting: onBillingServiceConnected
		// queries purchases whenever no buy request is parked.
		connect();
	}
	
	@Override
	public void onBillingSetupFinished(final BillingResult result) {
		showLog(result, "Billing setup");
    	// Nothing is broadcast unless the client ended up ready; only BILLING_UNAVAILABLE marks
    	// billing as unsupported.
    	if (iBillingClient.isReady()) {
			onBillingServiceConnected();
			iBillingSupported = result.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
			iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
		}
	}

	private void onBillingServiceConnected() {
		synchronized (iSynchronizationObject) {
			showLog("Billing service connected");
			iConnecting = false;
			// With no activity waiting to buy, owned purchases are queried; otherwise the parked
			// buy request resumes instead.
			if (iActivity == null) iBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(final BillingResult result, final List<Purchase> purchases) { onPurchasesUpdated(result, purchases, true); }
			});
			else buyProVersion(iActivity);
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
    	synchronized (iSynchronizationObject) {
			showLog("Billing service disconnected");
			iConnecting = false;
		}
	}

	private void onProPackageBuyStateChanged(final boolean hasBeenBought) {
		synchronized (iSynchronizationObject) {
			showLog(String.format("PRO package %s been bought", hasBeenBought ? "has" : "hasn't"));
			// The stored time is the base for the cache windows checked in hasPayedFor.
			ApplicationPreferences.putLong(iContext, "last-license-verification-time", System.currentTimeMillis());
			iHasPayedFor = hasBeenBought;
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, hasBeenBought));
		}
	}
	
	@Override
	public void onAcknowledgePurchaseResponse(final BillingResult result) {
		showLog(result, "Buy acknowledge");
		// Only reached for pro SKU purchases, since acknowledgePurchase passes this listener only
		// for them; success marks the product as owned.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) onProPackageBuyStateChanged(true);
	}

	private boolean isProVersionSku(final Purchase purchase) {
		final List<String> skus = purchase.getSkus();
		if (skus != null) for (String sku : skus) if (iProPackageName.equals(sku)) return true;
		return false;
	}
	
	private boolean checkIfPurchaseRefunded(final Purchase purchase) {
		return false;
	}
	
	private boolean acknowledgePurchase(final Purchase purchase) {
		showLog(String.format(
				"Trying to acknowledge order identified by '%s' and related to SKU identified by '%s' (purchased on %s)",
				purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "),
				DateTimeUtilities.getDateTimeString(iContext, purchase.getPurchaseTime(), true, false)));
		final boolean isProVersionSku = isProVersionSku(purchase);
		// Non-pro purchases are still acknowledged, but with no listener, so their result changes
		// nothing here.
		iBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), isProVersionSku ? this : null);
		return isProVersionSku;
	}

	@Override
	public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
		onPurchasesUpdated(result, purchases, false);
	}
	
	public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases, final boolean onServiceConnection) {
		showLog(result, onServiceConnection ? "Purchases requested by the app" : "Purchases updated");
		boolean hasPayedFor = false, acknowledgingPurchase = false, refundedPurchase = false;
		// A null or empty list leaves all three flags false, so the state is broadcast as not
		// owned.
		if (purchases != null && !purchases.isEmpty()) {
			for (Purchase purchase : purchases) {
				showLog(String.format(
						"State of order identified by '%s' related to SKU identified by '%s' is '%s' (purchased on %s)",
						purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "),
						StringUtilities.getStringByIndex(new String[] { "unespecified", "purchased", "pending" }, purchase.getPurchaseState(), "unknown"),
						DateTimeUtilities.getDateTimeString(iContext, purchase.getPurchaseTime(), true, false)));
				if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
					// A new, unacknowledged purchase is acknowledged here, and its owned state is
					// settled later in onAcknowledgePurchaseResponse.
					if (!purchase.isAcknowledged()) acknowledgingPurchase |= acknowledgePurchase(purchase);
					else {
						final boolean purchaseRefunded = checkIfPurchaseRefunded(purchase);
						if (isProVersionSku(purchase)) {
							if (purchaseRefunded) refundedPurchase = true;
							else hasPayedFor = true;
						}
					}
				}
			}
		}
		
		// The state is reported when a pro purchase is owned, or when nothing is still pending
		// acknowledgement or refunded. For example, one unacknowledged pro purchase gives
		// hasPayedFor false and acknowledgingPurchase true, so nothing is broadcast until the
		// acknowledgement returns.
		if (hasPayedFor || (!acknowledgingPurchase && !refundedPurchase)) onProPackageBuyStateChanged(hasPayedFor);
	}
	
	public void cancelBuyProVersion() {
		synchronized (iSynchronizationObject) {
			// Clearing the parked activity makes the next connection query purchases instead of
			// starting a purchase.
			iActivity = null;
		}
	}
	
	public boolean isBillingSupported() {
		return iBillingSupported;
	}
	
	public boolean hasPayedFor() {
		final boolean result = iHasPayedFor;
		final long time = System.currentTimeMillis();
		final long lastVerification = ApplicationPreferences.getLong(iContext, "last-license-verification-time", 0L);
		final long nextVerification = lastVerification + (result ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO);
		// The cached value is returned at once while a query refreshes it in the background. If
		// last verification was at T with an owned result, a refresh starts after T plus 12 hours.
		// A next-verification time more than a day ahead also forces a refresh.
		if ((nextVerification < time) || (nextVerification > time + DateUtils.DAY_IN_MILLIS)) queryPurchases();
		return result;
	}
	
	private void buyProVersion(final SkuDetails skuDetails) {
		Activity activity;
    	synchronized (iSynchronizationObject) {
			// The activity is taken and cleared under the lock, so one buy request launches the
			// flow at most once.
			activity = iActivity;
			iActivity = null;
		}
    	// The flow is not launched on an activity that is finishing or destroyed.
    	if ((activity != null) && !activity.isFinishing() && !activity.isDestroyed()) {
    		showLog("Launching purchase flow activity");
    		iBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    	}
	}
	
	private void buyProVersion() {
		try {
			iBillingClient.querySkuDetailsAsync(
					SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(final BillingResult result, final List<SkuDetails> details) {
							showLog(result, "Querying PRO InApp SKU");
						    // The flow launches only when exactly one SKU detail comes back for
						    // the pro SKU.
						    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && details.size() == 1) buyProVersion(details.get(0));
						}
					});
		} catch (Exception exception) {
			showLog(exception);
			// A failure to query drops the parked activity so that it is not reused later.
			cancelBuyProVersion();
		}
	}	
	
	public boolean buyProVersion(final Activity activity) {
		boolean result = false;
	   	// Returns false without doing anything when billing is unsupported; true means the request
	   	// was parked.
	   	if (iBillingSupported) {
	    	synchronized (iSynchronizationObject) {
	    		result = true;
	    		iActivity = activity;
		    	// If the client is not ready, connect runs and onBillingServiceConnected later
		    	// resumes the purchase through the parked activity.
		    	if (iBillingClient.isReady()) buyProVersion();
		    	else if (iBillingSupported) connect();
	    	}
	   	}
	   	return result;
	}
}
