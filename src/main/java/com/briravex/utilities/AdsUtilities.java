/*
 * Manages banner ads, interstitial ads and ad consent for activities through the Mobile Ads SDK
 * and the User Messaging Platform. Nothing is requested until initialize has run, and the consent
 * flow calls it only once the consent info allows ad requests; canShowAds reports that flag.
 * Banners live in one AdView added to the activity's ads container, which is shown or hidden
 * according to Main's ad setting. Interstitials are wrapped so a loaded ad can be kept, shown
 * after a short delay and reloaded. Show counts and times are stored in ApplicationPreferences.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.briravex.contacteventsnotifier.ApplicationPreferences;
import com.briravex.contacteventsnotifier.Main;
import com.briravex.contacteventsnotifier.R;

public class AdsUtilities {
	/**
	 * These preference keys keep the show counters and last-show timestamps across launches.
	 */
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";

	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";

	/**
	 * Set only by initialize and never cleared here; every ad request path reads it through
	 * canShowAds.
	 */
	private static boolean iInitialized = false;
	/**
	 * Holds the banner view last configured by setAdsVisibility; destroyAds clears it only when it
	 * destroys that same view.
	 */
	private static AdView iCurrentAdView = null;

	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";

	/**
	 * Subclasses InterstitialAd but keeps the loaded ad in iInterstitialAd and forwards show,
	 * immersive mode, response info and paid-event calls to it. While no ad is loaded, those calls
	 * do nothing or return null.
	 */
	public static class AdInterstitial extends InterstitialAd {
		public interface OnInterstitialDismissed {
			void onAdClosed();
		}

		/**
		 * Blocks a second load while one is in flight; both load callbacks reset it.
		 */
		private boolean iLoading = false;
		private OnInterstitialDismissed iOnInterstitialDismissed = null;
		private InterstitialAd iInterstitialAd = null;
		private FullScreenContentCallback iFullScreenContentCallback = null;
		private final Activity iActivity;
		private final boolean iAutoRefresh;

		/**
		 * Loading starts at once, so creating the object is enough to fetch the first ad.
		 */
		AdInterstitial(Activity activity, boolean autoRefresh) {
			iActivity = activity;
			iAutoRefresh = autoRefresh;
			load();
		}

		@Override
		public String getAdUnitId() {
			return iActivity.getString(R.string.interstitial_ad_unit_id);
		}

		public void load() {
            // Does not load before the SDK is initialized, or while a load is already running.
            if (! iLoading && canShowAds()) {
				iLoading = true;
				InterstitialAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), new InterstitialLoadCallbacks());
            }
		}

		/**
		 * True only between a successful load and the moment that ad is shown.
		 */
		public boolean isLoaded() {
			return iInterstitialAd != null;
		}

		@Override
		public void show(Activity activity) {
			if (iInterstitialAd != null) iInterstitialAd.show(activity);
		}

		public void show() {
			show(iActivity);
		}

		/**
		 * The dismissed listener and the full-screen callback are kept on the wrapper, not on the
		 * loaded ad, because each load replaces the ad object. The callback installed in
		 * onAdLoaded forwards events to both.
		 */
		public void setOnListenerDismissedCallback(OnInterstitialDismissed listener) {
			iOnInterstitialDismissed = listener;
		}

		public OnInterstitialDismissed getOnInterstitialDismissed() {
			return iOnInterstitialDismissed;
		}

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
			iFullScreenContentCallback = fullScreenContentCallback;
		}

		@Override
		public FullScreenContentCallback getFullScreenContentCallback() {
			return iFullScreenContentCallback;
		}

		@Override
		public void setImmersiveMode(boolean immersiveModeEnabled) {
			if (iInterstitialAd != null) iInterstitialAd.setImmersiveMode(immersiveModeEnabled);
		}

		@Override
		public ResponseInfo getResponseInfo() {
			return (iInterstitialAd != null) ? iInterstitialAd.getResponseInfo() : null;
		}

		@Override
		public void setOnPaidEventListener(OnPaidEventListener listener) {
			if (iInterstitialAd != null) iInterstitialAd.setOnPaidEventListener(listener);
		}

		@Override
		public OnPaidEventListener getOnPaidEventListener() {
			return (iInterstitialAd != null) ?iInterstitialAd.getOnPaidEventListener() : null;
		}

		private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				iLoading = false;
				iInterstitialAd = interstitialAd;
				// Each loaded ad gets a new callback that routes SDK events to the stored
				// listeners.
				iInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// A failure to show is also reported as a close, so a caller waiting on
						// onAdClosed still continues.
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(adError);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Each ad shows only once, so the reference is dropped before the caller
						// is told. With auto refresh on, the next ad starts loading at once.
						iInterstitialAd = null;
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
						if (iAutoRefresh) load();
					}
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				iLoading = false;
			}
		}
	}

	/**
	 * Banner listener that, once an ad arrives, lets onBannerLoaded record the show time and
	 * update the container's visibility.
	 */
	public static class AdLoadedListener extends AdListener {
		private final Activity iActivity;

		public AdLoadedListener (Activity activity) {
			iActivity = activity;
		}

		@Override
		public void onAdLoaded() {
			AdsUtilities.onBannerLoaded(iActivity);
		}
	};

	/**
	 * Waits DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds (100) in the background. Then, in
	 * onPostExecute, it attaches the listener and shows the ad.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;

		private final AdInterstitial iInterstitial;
		private final AdInterstitial.OnInterstitialDismissed iListener;
		
		ShowInterstitialTask(AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
			super();
			iInterstitial = interstitial;
			iListener = listener;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			iInterstitial.setOnListenerDismissedCallback(iListener);
			iInterstitial.show();
		}
	}

	/**
	 * Converts the screen width from pixels to density-independent units for the adaptive banner
	 * size; for example, 1080 pixels at density 3.0 gives 360.
	 */
	private static AdSize getAdaptativeAdSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}

	/**
	 * Reads Main's setting again when the ad arrives, so a banner that loads after ads were turned
	 * off hides the container instead of showing it. The timestamp is stored only when ads are
	 * wanted.
	 */
	private static void onBannerLoaded(Activity activity) {
		boolean adsNeeded = Main.getInstance().isShowingAds();
    	if (activity.findViewById(R.id.ads) == null) return;
    	if (adsNeeded) ApplicationPreferences.putLong(activity, LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		activity.findViewById(R.id.ads_container).setVisibility(adsNeeded ? View.VISIBLE : View.GONE);
	}

	/**
	 * The SDK is initialized at most once per process, because the static flag is set right after
	 * the call.
	 */
	private static void initialize(Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity);
			iInitialized = true;
		}
	}

	private static boolean canShowAds() {
		return iInitialized;
	}

	/**
	 * On the first call for an activity this creates the banner view with the R.id.ads id, so
	 * later calls and pause, resume and destroy find it through findViewById. The container is
	 * shown and an ad requested only when Main's setting is on and the SDK is initialized.
	 */
	public static synchronized void setAdsVisibility(Activity activity, AdLoadedListener listener) {
    	boolean showAds = Main.getInstance().isShowingAds() && canShowAds();
    	AdView adsView = (AdView) activity.findViewById(R.id.ads);
    	if (adsView == null) {
    		adsView = new AdView(activity);
    		adsView.setId(R.id.ads);
    		adsView.setAdListener(listener);
    		adsView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
    		// The SDK needs the ad size before loadAd, so it is fixed here from the current screen
    		// width.
    		adsView.setAdSize(getAdaptativeAdSize(activity));
    		((LinearLayout) activity.findViewById(R.id.ads_container)).addView(adsView);
    	}
		iCurrentAdView = adsView;
		activity.findViewById(R.id.ads_container).setVisibility(showAds ? View.VISIBLE : View.GONE);
		if (showAds) adsView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * When adsNeeded is false, only the container is hidden and the banner is left alone;
	 * otherwise the synchronized overload is called.
	 */
	public static void setAdsVisibility(Activity activity, boolean adsNeeded, AdLoadedListener listener) {
		if (adsNeeded) {
			setAdsVisibility(activity, listener);
		} else {
			activity.findViewById(R.id.ads_container).setVisibility(View.GONE);
		}
	}

	/**
	 * Any exception from the lookup, cast or destroy is logged and not thrown, and an activity
	 * with no banner view returns at once.
	 */
	public static synchronized void destroyAds(Activity activity) {
    	try {
    		AdView adsView = (AdView) activity.findViewById(R.id.ads);
    		if (adsView == null) return;
    		if (iCurrentAdView == adsView) iCurrentAdView = null; 
	    	adsView.destroy();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
    }
    
	/**
	 * Same lookup and logging as destroyAds, but iCurrentAdView is left as it is.
	 */
	public static synchronized void pauseAds(Activity activity) {
    	try {
    		AdView adsView = (AdView) activity.findViewById(R.id.ads);
    		if (adsView == null) return;
	    	adsView.pause();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
    }
    
	public static synchronized void resumeAds(Activity activity) {
    	try {
    		AdView adsView = (AdView) activity.findViewById(R.id.ads);
    		if (adsView == null) return;
	    	adsView.resume();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
    }

	/**
	 * Runs the consent flow only while the SDK is not initialized. It returns whether consent was
	 * already settled (not required or obtained) before this call's update request. Once the SDK
	 * is initialized it returns false without checking.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(final Activity activity) {
		if (! canShowAds()) {
			ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
			final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
			int status = consentInformation.getConsentStatus();
			// Read before the update request, so it shows what the SDK knew before this call.
			boolean consentStatusObtained = (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) || (status == ConsentInformation.ConsentStatus.OBTAINED);
			// The update runs asynchronously. On success the form is shown only if the SDK
			// requires one. Its dismissal, with or without an error, initializes the SDK when ads
			// may be requested and recreates the activity if it is still alive.
			consentInformation.requestConsentInfoUpdate(activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
				@Override
				public void onConsentInfoUpdateSuccess() {
					UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
						@Override
						public void onConsentFormDismissed(FormError formError) {
							if (formError != null) LogUtilities.show(AdsUtilities.class, String.format("%s (%d)", formError.getMessage(), formError.getErrorCode()));
							if (consentInformation.canRequestAds()) initialize(activity);
							if (! activity.isFinishing() && ! activity.isDestroyed()) activity.recreate();
						}
					});
				}
			}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
				@Override
				public void onConsentInfoUpdateFailure(FormError formError) {
					LogUtilities.show(AdsUtilities.class, String.format("%s (%d)", formError.getMessage(), formError.getErrorCode()));
				}
			});
			// Handles the case where consent already allows requests, so ads can start in this
			// same run without waiting for the callbacks.
			if (consentInformation.canRequestAds()) initialize(activity);
			return consentStatusObtained;
		}
		return false;
	}

	public static void refreshInterstitialAd(AdInterstitial interstitialContainer) {
    	interstitialContainer.load();
	}
	
    /**
     * Returns null when Main has ads turned off; showInterstitialAd accepts null and just reports
     * the ad as closed.
     */
    public static AdInterstitial loadInterstitialAd(Activity activity, boolean autoRefresh) {
    	return Main.getInstance().isShowingAds() ? new AdInterstitial(activity, autoRefresh) : null;
    }

    /**
     * Auto refresh defaults to true, so each ad that is shown starts loading the next one.
     */
    public static AdInterstitial loadInterstitialAd(Activity activity) {
		return loadInterstitialAd(activity, true);
	}

	/**
	 * If no ad is shown, the listener is called at once, so callers can put their follow-up work
	 * in onAdClosed whether or not an ad appears. If an ad is shown, the wrapper's callbacks call
	 * the listener when the ad is dismissed or fails to show.
	 */
	public static void showInterstitialAd(Context context, AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
        boolean result = false;
    	if ((interstitial != null) && interstitial.isLoaded() && Main.getInstance().isShowingAds()) {
    		// This will show every 3 activations
   			int numberOfShowAttepts = ApplicationPreferences.getInteger(context, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
   			ApplicationPreferences.putInteger(context, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, numberOfShowAttepts + 1);
    		if ((numberOfShowAttepts % 3) == 0) {
    			// The show time and show count are saved when the show is scheduled, before the
    			// delayed task actually displays the ad.
    			ApplicationPreferences.putLong(context, LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
    			ApplicationPreferences.putInteger(context, NUMBER_OF_INTERSTITIAL_SHOWED_KEY,
    					ApplicationPreferences.getInteger(context, NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
    			AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitial, listener));
    			result = true;
    		}
    	}
    	if (! result && (listener != null)) listener.onAdClosed();
	}
    
}
