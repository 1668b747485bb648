package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.vast.model.Creative;
import jp.lorlevik.fluctsdk.internal.vast.model.Viewability;

import org.w3c.dom.NodeList;

public class VastAdBuilder {
    float duration;

    List<String> impressionUrls;

    List<String> clickUrls;

    List<String> errorUrls;

    Viewability creative;

    final List<Creative> inlineAds =  new ArrayList<>();

    @NonNull
    VastError.VastErrorCode errorCode = VastError.VastErrorCode.VAST_ERROR_NO_ERROR;

    String adTitle;

    NodeList extensions;

    VastAdBuilder() {
        impressionUrls = new ArrayList<>();
        clickUrls = new ArrayList<>();
        errorUrls = new ArrayList<>();
    }

    /**
     * Appends the other builder's URLs after this one's and adds its inline ads. Duration,
     * errorCode, adTitle and extensions keep this builder's values.
     */
    VastAdBuilder merge(VastAdBuilder builder) {
        VastUtils<String> util = new VastUtils<>();
        impressionUrls = util.mergeLists(impressionUrls, builder.impressionUrls);
        clickUrls = util.mergeLists(clickUrls, builder.clickUrls);
        errorUrls = util.mergeLists(errorUrls, builder.errorUrls);
        // The other creative is taken as is when this one is absent, and merged when both exist.
        if (creative == null) {
            creative = builder.creative;
        } else if (builder.creative != null) {
            creative = this.creative.merge(builder.creative);
        }
        if (builder.inlineAds != null) {
            inlineAds.addAll(builder.inlineAds);
        }
        return this;
    }

    /**
     * The lists are shared by reference with the returned data, not copied.
     */
    VastAdData build(Creative inlineAd) {
        VastAdData builder = new VastAdData();
        builder.duration = duration;
        builder.errorCode = errorCode;
        builder.impressionUrls = impressionUrls;
        builder.clickUrls = clickUrls;
        builder.errorUrls = errorUrls;
        builder.mediaSet = creative;
        builder.inlineAd = inlineAd;
        builder.extensions = extensions;
        return builder;
    }

    /**
     * Leaves inlineAd, errorUrls, mediaSet and extensions null.
     */
    VastAdData buildDefault() {
        VastAdData builder = new VastAdData();
        builder.duration = duration;
        builder.errorCode = errorCode;
        builder.impressionUrls = impressionUrls;
        builder.clickUrls = clickUrls;
        return builder;
    }
}
