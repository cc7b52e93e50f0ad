/*
 * Stand-in for the AdMob interstitial (Google Mobile Ads), which is not built here: it never loads, so isLoaded()
 * stays false and show() is never reached. Only the members the app calls. See README, "Stand-ins".
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Serves no ad. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
