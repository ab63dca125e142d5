// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	final int iHeight;

	private AdSize(int height) {
		iHeight = height;
	}

	/** An anchored banner 50 dp high; the AdView takes the width its parent gives. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		// The width is ignored here; the SDK's height depends on it.
		return new AdSize(50);
	}
}
