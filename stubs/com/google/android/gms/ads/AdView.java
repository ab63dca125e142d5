// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only the members the app calls.
// The banner is a plain view: asked to load, it tells its listener onAdLoaded on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener iAdListener;
	private AdSize iAdSize;
	private boolean iDestroyed = false;

	public AdView(Context context) { super(context); }

	public void setAdListener(AdListener listener) { iAdListener = listener; }

	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize adSize) { iAdSize = adSize; }

	/**
	 * Every load succeeds here; the SDK may call onAdFailedToLoad instead.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!iDestroyed && (iAdListener != null)) iAdListener.onAdLoaded();
			}
		});
	}

	/** As wide as its parent lets it be, as high as its banner size. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (iAdSize == null) ? 0 : (int) (iAdSize.iHeight * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	public void pause() {}

	public void resume() {}

	public void destroy() { iDestroyed = true; }
}
