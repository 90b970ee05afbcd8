/*
 * Stand-in for the Google Mobile Ads service (not part of the real SDK's surface): answers each load
 * on the main thread, as the SDK does, with an ad for an ad unit id of the form
 * ca-app-pub-<digits>/<digits> and with an invalid-request error for any other id.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;
import java.util.regex.Pattern;

public final class StandInAdService {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private StandInAdService() {}

    public static <AdT> void load(String adUnitId, Function<ResponseInfo, AdT> makeAd,
                                  AdLoadCallback<AdT> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) {
                callback.onAdLoaded(makeAd.apply(new ResponseInfo(adUnitId)));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                        "Invalid ad unit id: " + adUnitId, "com.google.android.gms.ads", null));
            }
        });
    }

    /** What each shown ad pays: a made-up estimate in micros of US dollars. */
    public static AdValue paidValue() {
        return new AdValue(AdValue.PRECISION_ESTIMATED, "USD", 1500L);
    }
}
