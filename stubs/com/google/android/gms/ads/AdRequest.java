/*
 * Stand-in for the AdMob AdRequest (Google Mobile Ads), which is not built here: it carries nothing.
 * Only the members the app calls. See README, "Stand-ins".
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
