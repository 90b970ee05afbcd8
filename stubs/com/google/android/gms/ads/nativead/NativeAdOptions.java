/* Stand-in for Google Mobile Ads' NativeAdOptions. */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT = 3;

    /**
     * These setters drop their values in this stub, while the SDK's builder keeps them.
     */
    public static class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) { return this; }

        public Builder setAdChoicesPlacement(int placement) { return this; }

        public Builder setMediaAspectRatio(int aspectRatio) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
