// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context) {}
}
