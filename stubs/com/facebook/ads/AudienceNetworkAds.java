// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served: only the members the app calls.
package com.facebook.ads;

import android.content.Context;

/** Stands in for com.facebook.ads.AudienceNetworkAds: nothing to set up. */
public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
