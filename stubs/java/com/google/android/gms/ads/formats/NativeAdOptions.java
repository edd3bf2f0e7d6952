// Stand-in for the Google Mobile Ads SDK (not available here): the options of a native ad request.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/**
 * Unlike the SDK's NativeAdOptions, this stub has no getters, so the options it builds are never
 * read.
 */
public class NativeAdOptions {
    private final int imageOrientation;
    private final VideoOptions videoOptions;

    private NativeAdOptions(int imageOrientation, VideoOptions videoOptions) {
        this.imageOrientation = imageOrientation;
        this.videoOptions = videoOptions;
    }

    public static class Builder {
        private int imageOrientation;
        private VideoOptions videoOptions;

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(imageOrientation, videoOptions);
        }
    }
}
