// Stand-in for the User Messaging Platform SDK, which no registry here serves (see README): only the members the app calls.
// No consent is needed where this stand-in runs: an update reports NOT_REQUIRED, which is kept in the
// app's own preferences file as the SDK keeps it, and ads can then be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private static final String PREFERENCES = "ump-consent";
	private static final String STATUS_KEY = "status";

	public static class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	private final SharedPreferences iPreferences;

	ConsentInformation(Context context) {
		iPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public int getConsentStatus() {
		return iPreferences.getInt(STATUS_KEY, ConsentStatus.UNKNOWN);
	}

	public boolean canRequestAds() {
		int status = getConsentStatus();
		return (status == ConsentStatus.NOT_REQUIRED) || (status == ConsentStatus.OBTAINED);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
			final OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The failure listener is never called here, unlike the SDK on an error.
				iPreferences.edit().putInt(STATUS_KEY, ConsentStatus.NOT_REQUIRED).apply();
				successListener.onConsentInfoUpdateSuccess();
			}
		});
	}
}
