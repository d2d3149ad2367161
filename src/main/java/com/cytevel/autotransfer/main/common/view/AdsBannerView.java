/*
 * A banner strip that hides itself for premium users and otherwise tries a chain of ad sources.
 * Facebook comes first, then on error Google, then on Google failure a built-in promo that opens a
 * store page. Each loader first calls hideAllAds, so the promo is visible while a network loads
 * and is hidden again only when that network reports success. adLoaded is set by the network
 * listeners and stops refresh from starting the chain again once an ad is showing. onMeasure caps
 * the height at 100 dp.
 */
package com.cytevel.autotransfer.main.common.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import billing.BillingRegistry;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

import net.cytevel.autotransfer.lite.R;

import util.DisplayUtil;

public final class AdsBannerView extends RelativeLayout {
    /**
     * True after either network reports a loaded ad, false after a load error; refresh checks it
     * before starting a new load.
     */
    private boolean adLoaded;
    private HashMap viewCache;

    public AdsBannerView(Context context, AttributeSet attrs) {
        // Mask 4 replaces defStyleAttr with 0 in the constructor below.
        this(context, attrs, 0, 4, null);
    }

    public AdsBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.ads_banner_view, this, true);
    }

    /**
     * These static bridges are what the listener callbacks call to reach the view's private state
     * and methods.
     */
    public static final void setAdLoaded(AdsBannerView view, boolean loaded) {
        view.adLoaded = loaded;
    }

    public static final void showCustomAdFallback(AdsBannerView view) {
        view.setupCustomAd();
    }

    public static final void loadGoogleAdFromStatic(AdsBannerView view) {
        view.loadGoogleAd();
    }

    // Hides both network banners and shows the custom ad in their place
    private final void hideAllAds() {
        // Casts assume the inflated ads_banner_view layout holds these exact view types under
        // these ids.
        LinearLayout facebookAd = (LinearLayout) this.findViewCached(R.id.adview_facebook);
        facebookAd.setVisibility(View.GONE);
        AdView googleAd = (AdView) this.findViewCached(R.id.adview_google);
        googleAd.setVisibility(View.GONE);
        RelativeLayout customAd = (RelativeLayout) this.findViewCached(R.id.view_custom_ads);
        customAd.setVisibility(View.VISIBLE);
    }

    private final void setupCustomAd() {
        this.hideAllAds();
        ((RelativeLayout) this.findViewCached(R.id.view_custom_ads)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                try {
                    // Tries the store app first; if no app handles market links, the web page is
                    // opened instead.
                    AdsBannerView.this.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.otherapp")));
                } catch (ActivityNotFoundException e) {
                    AdsBannerView.this.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.otherapp")));
                }
            }
        });
    }

    private final void loadFacebookAd() {
        this.hideAllAds();
        int facebookId = R.id.adview_facebook;
        LinearLayout container = (LinearLayout) this.findViewCached(facebookId);
        container.setVisibility(View.VISIBLE);
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this.getContext(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        ((LinearLayout) this.findViewCached(facebookId)).removeAllViews();
        ((LinearLayout) this.findViewCached(facebookId)).addView(adView);
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A Facebook failure moves on to Google rather than straight to the promo.
                AdsBannerView.setAdLoaded(AdsBannerView.this, false);
                AdsBannerView.loadGoogleAdFromStatic(AdsBannerView.this);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AdsBannerView.setAdLoaded(AdsBannerView.this, true);
                RelativeLayout customAd = (RelativeLayout) AdsBannerView.this.findViewCached(R.id.view_custom_ads);
                // The promo was made visible by hideAllAds and is hidden only once a real ad has
                // arrived.
                customAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        }).build());
    }

    private final void loadGoogleAd() {
        this.hideAllAds();
        int googleId = R.id.adview_google;
        AdView adView = (AdView) this.findViewCached(googleId);
        adView.setVisibility(View.VISIBLE);
        AdView listenerTarget = (AdView) this.findViewCached(googleId);
        listenerTarget.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AdsBannerView.setAdLoaded(AdsBannerView.this, false);
                // Last step of the chain: the promo stays up and no further network is tried.
                AdsBannerView.showCustomAdFallback(AdsBannerView.this);
            }

            @Override
            public void onAdLoaded() {
                AdsBannerView.setAdLoaded(AdsBannerView.this, true);
                RelativeLayout customAd = (RelativeLayout) AdsBannerView.this.findViewCached(R.id.view_custom_ads);
                customAd.setVisibility(View.GONE);
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        ((AdView) this.findViewCached(googleId)).loadAd(request);
    }

    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final void refresh() {
        // Premium always wins: the view is set to GONE (8) even if an ad had loaded.
        if (BillingRegistry.INSTANCE.isPremium()) {
            this.setVisibility(8);
        } else if (!this.adLoaded) {
            this.setVisibility(0);
            this.loadFacebookAd();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets content be shorter than 100 dp but never taller; the width spec is passed
        // through unchanged.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(DisplayUtil.dpToPx(100.0F), View.MeasureSpec.AT_MOST));
    }

    public AdsBannerView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask drops attrs to null and bit 4 sets defStyleAttr to 0; for example,
        // mask 4 keeps attrs and uses style 0.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
