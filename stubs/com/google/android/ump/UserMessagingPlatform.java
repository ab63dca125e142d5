// Stand-in for the User Messaging Platform SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation(context);
	}

	/** No form is ever required here: the listener is told at once, later on the main thread, with no error. */
	public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentFormDismissed(null);
			}
		});
	}
}
