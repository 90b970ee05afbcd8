/* Stand-in for Google Mobile Ads' AppOpenAd: a FullScreenAd loaded through StandInAdService. */
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdService;

public class AppOpenAd extends FullScreenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private AppOpenAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        // The context, request and orientation go unused in this stub, while the SDK sends the
        // request when loading.
        StandInAdService.load(adUnitId, responseInfo -> new AppOpenAd(adUnitId, responseInfo), callback);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
