// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served: only the members the app calls.
package com.facebook.ads;

/** Stands in for com.facebook.ads.Ad. */
public interface Ad {
}
