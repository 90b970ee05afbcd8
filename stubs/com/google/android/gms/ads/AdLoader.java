/*
 * Stand-in for Google Mobile Ads' AdLoader of native ads: loads through StandInAdService and hands
 * the ad to the native-ad listener, then reports onAdLoaded; the ad's view later reports its
 * impression and clicks to the same AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener != null ? builder.adListener : new AdListener() {};
    }

    /**
     * The request is ignored in this stub; the real loader sends it, with its targeting, to the ad
     * service.
     */
    public void loadAd(AdRequest request) {
        StandInAdService.load(adUnitId, responseInfo -> new NativeAd(adUnitId, responseInfo, adListener),
                new AdLoadCallback<NativeAd>() {
                    @Override
                    public void onAdLoaded(NativeAd ad) {
                        if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(ad);
                        adListener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adListener.onAdFailedToLoad(adError);
                    }
                });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * Options are dropped in this stub; the real builder applies them to the native ads it
         * loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }
}
