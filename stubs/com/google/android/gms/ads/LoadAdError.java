// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served: only the members the app calls.
package com.google.android.gms.ads;

/** Stands in for com.google.android.gms.ads.LoadAdError: no ad to show. */
public class LoadAdError {
}
