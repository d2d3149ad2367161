/*
 * Shows an ad banner through a fallback chain. refresh starts a Facebook banner; an error there
 * switches to a Google banner; a Google failure leaves a local custom banner that opens a store
 * listing when tapped. Each load step first calls showCustomAd, so the custom view covers the slot
 * until a network ad reports success and hides it. The shared adLoaded flag records that success
 * and stops refresh from reloading while an ad is shown. Premium users get the whole view hidden,
 * and onMeasure caps its height.
 */
package com.cytevel.autotransfer.common.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import com.cytevel.autotransfer.ViewIds;
import com.cytevel.autotransfer.main.store.billing.premium.PremiumCheck;
import com.cytevel.autotransfer.util.ui.DpUtil;

import java.util.HashMap;

import net.cytevel.autotransfer.lite.R;

public final class AdsBannerView extends RelativeLayout {
  private HashMap _$_findViewCache;
  /**
   * Set only by the ad listeners and false after any failure, so the next refresh starts again
   * from the Facebook banner.
   */
  private boolean adLoaded;

  public AdsBannerView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AdsBannerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.ads_banner_view, this, true);
  }

  // Tries a Facebook banner first; on error falls back to a Google banner.
  private final void loadFacebookAd() {
    // Resets all three slots, then makes the Facebook container visible again, so the custom view
    // stays up behind it while the request is pending.
    this.showCustomAd();

    LinearLayout facebookContainer;
    com.facebook.ads.AdView facebookAdView;
    facebookContainer = (LinearLayout) this.findCachedViewById(ViewIds.adview_facebook);
    facebookContainer.setVisibility(View.VISIBLE);
    facebookAdView = new com.facebook.ads.AdView(this.getContext(), "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

    ((LinearLayout) this.findCachedViewById(ViewIds.adview_facebook)).removeAllViews();
    ((LinearLayout) this.findCachedViewById(ViewIds.adview_facebook)).addView(facebookAdView);

    // The callbacks arrive after loadAd returns. A loaded ad hides the custom view, while an error
    // hands over to loadGoogleAd, which hides the Facebook container again.
    facebookAdView.loadAd(facebookAdView.buildLoadAdConfig().withAdListener(new AdListener() {
      public void onAdClicked(Ad ad) {
      }

      public void onAdLoaded(Ad ad) {
        AdsBannerView.this.adLoaded = true;
        RelativeLayout customAdView = (RelativeLayout) AdsBannerView.this.findCachedViewById(ViewIds.view_custom_ads);
        customAdView.setVisibility(View.GONE);
      }

      public void onError(Ad ad, AdError adError) {
        AdsBannerView.this.adLoaded = false;
        AdsBannerView.this.loadGoogleAd();
      }

      public void onLoggingImpression(Ad ad) {
      }
    }).build());
  }

  // Tries a Google banner; on failure the custom ad stays visible.
  private final void loadGoogleAd() {
    // Hides the Facebook container left from the failed attempt and shows the custom view before
    // the Google request starts.
    this.showCustomAd();

    AdView googleAdView = (AdView) this.findCachedViewById(ViewIds.adview_google);
    googleAdView.setVisibility(View.VISIBLE);

    googleAdView = (AdView) this.findCachedViewById(ViewIds.adview_google);
    googleAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        AdsBannerView.this.adLoaded = false;
        // The custom view gets its click handler only here, after both networks have failed.
        AdsBannerView.this.setupCustomAdClick();
      }

      @Override
      public void n() {
        // Marks success and hides the custom view, the same as the Facebook onAdLoaded path.
        AdsBannerView.this.adLoaded = true;
        RelativeLayout customAdView = (RelativeLayout) AdsBannerView.this.findCachedViewById(ViewIds.view_custom_ads);
        customAdView.setVisibility(View.GONE);
      }
    });
    AdRequest adRequest = new AdRequest.Builder().build();
    ((AdView) this.findCachedViewById(ViewIds.adview_google)).loadAd(adRequest);
  }

  private final void setupCustomAdClick() {
    // Calls showCustomAd again, which hides both network slots even if either was left visible.
    this.showCustomAd();
    RelativeLayout customAdView = (RelativeLayout) this.findCachedViewById(ViewIds.view_custom_ads);
    customAdView.setOnClickListener(new OnClickListener() {
      public final void onClick(View view) {
        // Opens the store app, or the store web page when no store app is installed.
        try {
          Context context = AdsBannerView.this.getContext();
          // Both intents carry the same package id. Only the market: attempt is guarded, so an
          // exception from the https intent propagates to the caller.
          Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + "net.cytevel.batchfileselector"));
          context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
          Context context = AdsBannerView.this.getContext();
          Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + "net.cytevel.batchfileselector"));
          context.startActivity(webIntent);
        }

      }
    });
  }

  private final void showCustomAd() {
    LinearLayout facebookContainer = (LinearLayout) this.findCachedViewById(ViewIds.adview_facebook);
    facebookContainer.setVisibility(View.GONE);
    AdView googleAdView = (AdView) this.findCachedViewById(ViewIds.adview_google);
    googleAdView.setVisibility(View.GONE);
    RelativeLayout customAdView = (RelativeLayout) this.findCachedViewById(ViewIds.view_custom_ads);
    customAdView.setVisibility(View.VISIBLE);
  }

  public View findCachedViewById(int id) {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }

    HashMap cache = this._$_findViewCache;
    View view = (View) cache.get(id);
    if (view == null) {
      // Views are found once and memoised by boxed id. A null lookup is stored, but it is repeated
      // on the next call because get returns null for it.
      view = this.findViewById(id);
      cache.put(id, view);
    }

    return view;
  }

  // Hidden for premium users; otherwise loads a banner unless one is already shown.
  public final void refresh() {
    // Premium status overrides the ad state: the view is hidden even if a banner has already
    // loaded, and adLoaded is left unchanged.
    if (PremiumCheck.isPremium()) {
      this.setVisibility(View.GONE);
    } else {
      // When adLoaded is false, either initially or after a failure, the whole chain restarts from
      // the Facebook banner and the view is made visible.
      if (!this.adLoaded) {
        this.setVisibility(View.VISIBLE);
        this.loadFacebookAd();
      }

    }
  }

  // Limits the banner height to at most 100dp.
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The parent's height spec is replaced outright, so even an exact height becomes an AT_MOST
    // bound (Integer.MIN_VALUE is that mode); the width spec is passed through unchanged.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(DpUtil.dpToPx(100.0F), Integer.MIN_VALUE));
  }
}
