/*
 * Manages banner and interstitial ads, gated by the ad switch from Main and a stored
 * cookies-consent flag. setAdsVisibility binds an activity's banner, initializes the SDK once and
 * requests an ad, and the listener's load event then reaches onAdLoaded. pauseAds, resumeAds and
 * destroyAds pass lifecycle events to that view under the class lock. Interstitials come from
 * loadInterstitialAd and go to showInterstitialAd, which counts attempts in preferences and shows
 * through a short background delay.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

public class AdsUtilities {
	public static final String GOOGLE_DATA_POLICY_LOCATION = "http://www.google.com/policies/privacy/partners/";

    /**
     * Preference keys; the consent key is also handed to HtmlActivity with the policy page.
     */
    private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
    private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
    private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
    private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
    private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";

	/**
	 * Banner last bound by setAdsVisibility; destroyAds clears it only when destroying that same
	 * view.
	 */
	private static View iCurrentAdView = null;
	/**
	 * Set after the first initialize call and kept for the process, so later calls skip
	 * MobileAds.initialize.
	 */
	private static boolean iInitialized = false;

	private static void initialize(Activity activity) {
	    if (! iInitialized) {
            MobileAds.initialize(activity, activity.getString(R.string.ad_unit_id));
            iInitialized = true;
        }
    }

	/**
	 * Re-reads the ad switch at load time, so a banner loaded after ads were turned off is hidden;
	 * the show time is stored only when shown.
	 */
	public static void onAdLoaded(Activity activity) {
	    final boolean ads_enabled = Main.getInstance().isShowingAds();
        final AdView view = (AdView) activity.findViewById(R.id.ads);
        if (ads_enabled) ApplicationPreferences.putLong(activity, LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
        view.setVisibility(ads_enabled ? View.VISIBLE : View.GONE);
    }

	public static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		synchronized(AdsUtilities.class) {
            final AdView view = (AdView) activity.findViewById(R.id.ads);
            iCurrentAdView = view;
            final boolean ads_enabled;
            // With either the switch or consent false, the view is hidden and no request is sent.
            ads_enabled = Main.getInstance().isShowingAds() && isCookiesConsentObtained(activity);
            initialize(activity);
            view.setVisibility(ads_enabled ? View.VISIBLE : View.GONE);
            // The listener is attached before loadAd so the load completion reaches onAdLoaded.
            view.setAdListener(listener);
            if (ads_enabled && isCookiesConsentObtained(activity))
                view.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
		}
	}
	
	public static void destroyAds(Activity activity) {
		synchronized(AdsUtilities.class) {
			// A layout without the ads view makes findViewById return null; the exception is
			// logged, so the caller's lifecycle method keeps running.
			try {
                final AdView view = (AdView) activity.findViewById(R.id.ads);
                if (iCurrentAdView == view) iCurrentAdView = null;
                view.destroy();
			} catch (Exception e) {
				LogUtilities.show(AdsUtilities.class, e);
			}
		}
	}
	
	public static void pauseAds(Activity activity) {
		synchronized(AdsUtilities.class) {
			try {
				((AdView) activity.findViewById(R.id.ads)).pause();
			} catch (Exception e) {
				LogUtilities.show(AdsUtilities.class, e);
			}
		}
	}
	
	public static void resumeAds(Activity activity) {
		synchronized(AdsUtilities.class) {
			try {
				((AdView) activity.findViewById(R.id.ads)).resume();
			} catch (Exception e) {
				LogUtilities.show(AdsUtilities.class, e);
			}
		}
	}

	public static boolean isCookiesConsentObtained(Context context) { return (ApplicationPreferences.getBoolean(context, COOKIES_CONSENT_OBTAINED_KEY, false)); }

	public static void setCookiesConsentObtained(Context context) { ApplicationPreferences.putBoolean(context, COOKIES_CONSENT_OBTAINED_KEY, true); }

	/**
	 * True means consent was missing and the policy page was opened; false means consent is
	 * already stored.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
	    final boolean result = ! isCookiesConsentObtained(activity);
	    if (result) HtmlActivity.show(activity, "file:///android_asset/cookies_policy.html", COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
	    return result;
    }

	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
	    /**
	     * Milliseconds slept off the UI thread before show() runs in onPostExecute.
	     */
	    private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100l;

	    private final InterstitialAd iInterstitialAd;

        /**
         * Replaces any listener already on the ad, so the caller's callbacks fire for this show.
         */
        ShowInterstitialTask(InterstitialAd interstitialAd, AdListener listener) {
	        iInterstitialAd = interstitialAd;
	        iInterstitialAd.setAdListener(listener);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            iInterstitialAd.show();
        }
    }

    /**
     * Returns null when ads are off; without consent it returns an ad never requested, which stays
     * unloaded and is skipped by showInterstitialAd.
     */
    public static InterstitialAd loadInterstitialAd(Activity activity) {
        initialize(activity);
	    if (Main.getInstance().isShowingAds()) {
            final InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
            if (isCookiesConsentObtained(activity))
                interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
            return interstitialAd;
        }
	    return null;
    }

    public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdListener listener) {
	    // A null, unloaded or disabled ad leaves result false and goes straight to the onAdClosed
	    // call below.
	    boolean result = interstitialAd != null && interstitialAd.isLoaded() && Main.getInstance().isShowingAds();
	    if (result) {
            // The count is read before being incremented, so stored values 0 and 3 show, while 1
            // and 2 skip.
            int value = ApplicationPreferences.getInteger(activity, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
            ApplicationPreferences.putInteger(activity, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, value + 1);
            // Only every third show attempt actually displays the interstitial
            result = (value % 3 == 0);
            if (result) {
                ApplicationPreferences.putLong(activity, LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
                value = ApplicationPreferences.getInteger(activity, NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0);
                ApplicationPreferences.putInteger(activity, NUMBER_OF_INTERSTITIAL_SHOWED_KEY, value+1);
                // Counters and time are recorded before the delayed show happens.
                AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd, listener));
            }
        }
	    // When nothing is shown, onAdClosed is called directly so the caller continues as if an ad
	    // had closed.
	    if ((! result) && (listener != null)) listener.onAdClosed();
    }

    public static void refreshInterstitialAd(Activity activity, InterstitialAd interstitialAd) {
	}
}
