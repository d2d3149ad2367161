// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served: only the members the app calls.
package com.facebook.ads;

/** Stands in for com.facebook.ads.AdListener. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
