// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served: only the members the app calls.
package com.google.android.gms.ads;

/** Stands in for com.google.android.gms.ads.AdListener. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
