// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served: only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Stands in for com.facebook.ads.AdView: every load fails (no fill) on the main looper. */
public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdLoadConfigBuilder buildLoadAdConfig() {
        return new AdLoadConfigBuilder();
    }

    public void loadAd(final AdLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.listener != null) {
                    config.listener.onError(AdView.this, new AdError());
                }
            }
        });
    }

    public static final class AdLoadConfig {
        private final AdListener listener;

        private AdLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static final class AdLoadConfigBuilder {
        private AdListener listener;

        public AdLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoadConfig build() {
            return new AdLoadConfig(listener);
        }
    }
}
