// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	final int iWidth, iHeight;

	private AdSize(int width, int height) {
		iWidth = width;
		iHeight = height;
	}

	/** An anchored banner as wide as asked, 50 dp high. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}
}
