/* Stand-in for Google Mobile Ads' InterstitialAd: a FullScreenAd loaded through StandInAdService. */
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdService;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // The context and request go unused here, while the SDK sends the request when loading.
        StandInAdService.load(adUnitId, responseInfo -> new InterstitialAd(adUnitId, responseInfo), callback);
    }
}
