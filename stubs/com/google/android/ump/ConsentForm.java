// Stand-in for the User Messaging Platform SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
