/*
 * Forwards the ad SDK's banner load event, with the activity given at construction, to
 * AdsUtilities.onAdLoaded, which shows or hides that activity's banner.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener {
    private final Activity iActivity;

    public AdLoadedListener(Activity activity) {
        iActivity = activity;
    }

    protected Activity getActivity() {
        return iActivity;
    }

    @Override
    public void onAdLoaded() {
        AdsUtilities.onAdLoaded(getActivity());
    }
}
