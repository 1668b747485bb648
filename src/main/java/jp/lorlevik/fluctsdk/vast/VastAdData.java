/*
 * Holds the parsed VAST fields for one ad, with getters that read the inline creative's linear
 * section, extension and companions. VastAdBuilder fills it: build() sets inlineAd,
 * impressionUrls, viewability and extensions, while buildDefault() leaves them null.
 */
package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.vast.model.Companion;
import jp.lorlevik.fluctsdk.internal.vast.model.Creative;
import jp.lorlevik.fluctsdk.internal.vast.model.MediaFile;
import jp.lorlevik.fluctsdk.internal.vast.model.ProgressTracking;
import jp.lorlevik.fluctsdk.internal.vast.model.Viewability;

import org.w3c.dom.NodeList;

/**
 * Aggregation model for VAST required properties
 */
public class VastAdData {

    //// Global section

    public Float version;

    @NonNull
    public VastError.VastErrorCode errorCode = VastError.VastErrorCode.VAST_ERROR_NO_ERROR;

    public List<String> rootErrorUrls;

    public List<String> errorUrls;

    public List<String> impressionUrls;

    @Nullable
    public Viewability viewability;

    //// InlineAds section

    public Creative inlineAd;

    @Nullable
    public NodeList extensions;

    //// Utilities

    @Nullable
    public String getUniversalAdId() {
        return inlineAd.universalAdId == null ? null : inlineAd.universalAdId.content;
    }

    /**
     * An event with no URLs gives an empty list rather than null.
     */
    public List<String> getTrackingUrls(String eventName) {
        List<String> urls = inlineAd.linear.trackingEvents.get(eventName);
        return urls == null ? Collections.<String>emptyList() : urls;
    }

    public String getClickThroughUrl() {
        return inlineAd.linear.clickThrough;
    }

    public List<String> getClickTrackingUrls() {
        return inlineAd.linear.clickTrackings;
    }

    @Nullable
    public List<ProgressTracking> getProgressTrackings(String eventName) {
        // Unlike getTrackingUrls, a missing event returns null here.
        return inlineAd.linear.progressTrackings.get(eventName);
    }

    @Nullable
    public String getCreativeViewUrl() {
        return inlineAd.creativeExtension == null ? null : inlineAd.creativeExtension.creativeViewUrl;
    }

    public boolean isSkippable() {
        return inlineAd.linear.skippable;
    }

    public int getSkipOffset() {
        return inlineAd.linear.skipOffset;
    }

    @Nullable
    public MediaFile getPlayableVideoFile() {
        // Returns the first progressive file, in list order, whose whole type matches. The (?i)
        // flag covers only the part after it, so "video/MP4" and "video/x-matroska" match, but
        // "Video/mp4" and "video/mp4; codecs=x" do not.
        if (inlineAd.linear.hasMediaFiles) {
            for (MediaFile file : inlineAd.linear.progressiveFiles) {
                if (file.type.matches("video/.*(?i)(mp4|3gpp|mp2t|webm|matroska)")) {
                    return file;
                }
            }
        }
        return null;
    }

    @Nullable
    public Companion getFirstCompanion() {
        try {
            // An empty companion list gives null through the caught exception.
            return inlineAd.companions.get(0);
        } catch (IndexOutOfBoundsException ignore) {
            return null;
        }
    }
}
