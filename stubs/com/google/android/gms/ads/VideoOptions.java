/* Stand-in for Google Mobile Ads' VideoOptions: the stand-in's ads have no video. */
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /**
         * Ignores the flag; the SDK's builder keeps it.
         */
        public Builder setStartMuted(boolean startMuted) { return this; }

        public VideoOptions build() { return new VideoOptions(); }
    }
}
