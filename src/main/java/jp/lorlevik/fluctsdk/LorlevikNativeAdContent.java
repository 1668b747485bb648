/*
 * Native ad content built only through Builder. build passes the builder itself to the private
 * constructor, and every getter reads straight from it. Only the title is taken at construction;
 * every other field stays null until its setter is called. The ad type is not stored but derived
 * from whether a video view was given.
 */
package jp.lorlevik.fluctsdk;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * The texts and image URLs of a loaded native ad, and for a video ad the view that plays it.
 */
public class LorlevikNativeAdContent {
    public enum AdType {
        IMAGE,
        VIDEO
    }

    private final Builder builder;

    private LorlevikNativeAdContent(Builder builder) {
        // The builder is kept by reference, not copied, so a setter called on it after build
        // changes what this content returns.
        this.builder = builder;
    }

    public String getTitle() {
        return builder.title;
    }

    @Nullable
    public String getDescription() {
        return builder.description;
    }

    @Nullable
    public String getIconUrl() {
        return builder.iconUrl;
    }

    @Nullable
    public String getProductName() {
        return builder.productName;
    }

    @Nullable
    public String getAdvertiserName() {
        return builder.advertiserName;
    }

    @Nullable
    public String getCallToActionLabel() {
        return builder.callToActionLabel;
    }

    @Nullable
    public String getAdChoiceIconUrl() {
        // Backed by the builder's optOutIconUrl, which is set through setOptOutIconUrl.
        return builder.optOutIconUrl;
    }

    @Nullable
    public String getMainImageUrl() {
        return builder.mainImageUrl;
    }

    @Nullable
    public View getVideoView() {
        return builder.adView;
    }

    /** VIDEO when the ad has a video view, else IMAGE. */
    public AdType getAdType() {
        // Example: after setAdView(view) this gives VIDEO; with no adView, or setAdView(null), it
        // gives IMAGE even when a main image URL is set.
        return builder.adView != null ? AdType.VIDEO : AdType.IMAGE;
    }

    public static class Builder {
        private final String title;
        private String description;
        private String iconUrl;
        private String productName;
        private String advertiserName;
        private String callToActionLabel;
        private String optOutIconUrl;
        private String mainImageUrl;
        private View adView;

        /**
         * The title is not checked, so a null title comes back unchanged from getTitle.
         */
        public Builder(String title) {
            this.title = title;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setAdvertiserName(String advertiserName) {
            this.advertiserName = advertiserName;
            return this;
        }

        public Builder setCallToActionLabel(String callToActionLabel) {
            this.callToActionLabel = callToActionLabel;
            return this;
        }

        public Builder setOptOutIconUrl(String optOutIconUrl) {
            this.optOutIconUrl = optOutIconUrl;
            return this;
        }

        public Builder setMainImageUrl(String mainImageUrl) {
            this.mainImageUrl = mainImageUrl;
            return this;
        }

        /**
         * Any non-null View makes the content a VIDEO ad; no other field affects the type.
         */
        public Builder setAdView(View adView) {
            this.adView = adView;
            return this;
        }

        /**
         * Each call returns a new content backed by this same builder, so contents built from one
         * builder share all their fields.
         */
        public LorlevikNativeAdContent build() {
            return new LorlevikNativeAdContent(this);
        }
    }
}
