// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/** Stands in for com.google.android.gms.ads.MobileAds: nothing to set up. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
