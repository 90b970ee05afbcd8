/*
 * Stand-in for a Google Mobile Ads full-screen ad (the base of InterstitialAd and AppOpenAd here):
 * show() puts the ad over the activity as a dialog that fills the screen. On show it reports shown,
 * impression and its paid value; a tap on the ad reports a click; its "Close" button dismisses it.
 * Views are tagged "ad_content" and "ad_close".
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FullScreenAd {
    private final ResponseInfo responseInfo;
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback != null
                ? fullScreenContentCallback : new FullScreenContentCallback() {};
        if (shown || activity.isFinishing() || activity.isDestroyed()) {
            callback.onAdFailedToShowFullScreenContent(new AdError(
                    3, shown ? "The ad has already been shown." : "The activity is finishing.",
                    "com.google.android.gms.ads"));
            return;
        }
        shown = true;

        // This stub draws the ad as a dialog over the given activity. The real SDK starts its own
        // ad activity, so the caller's activity is paused while the ad shows.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(25, 118, 210));
        content.setTag("ad_content");
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setText("Ad " + adUnitId);
        content.addView(label);
        Button close = new Button(activity);
        close.setText("Close");
        close.setTag("ad_close");
        content.addView(close);
        content.setOnClickListener(v -> callback.onAdClicked());
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> callback.onAdDismissedFullScreenContent());
        dialog.setCancelable(false);
        dialog.setContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();

        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandInAdService.paidValue());
    }
}
