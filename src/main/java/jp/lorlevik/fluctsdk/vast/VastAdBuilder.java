package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.vast.model.Creative;
import jp.lorlevik.fluctsdk.internal.vast.model.Viewability;

import org.w3c.dom.NodeList;

public class VastAdBuilder {
    float version;

    List<String> rootErrorUrls;

    List<String> errorUrls;

    List<String> impressionUrls;

    Viewability viewability;

    final List<Creative> inlineAds =  new ArrayList<>();

    @NonNull
    VastError.VastErrorCode errorCode = VastError.VastErrorCode.VAST_ERROR_NO_ERROR;

    String adTagUri;

    NodeList extensions;

    VastAdBuilder() {
        rootErrorUrls = new ArrayList<>();
        errorUrls = new ArrayList<>();
        impressionUrls = new ArrayList<>();
    }

    /**
     * Appends the other builder's URLs after this one's and adds its inline ads. The version,
     * errorCode, adTagUri and extensions keep this builder's values.
     */
    VastAdBuilder merge(VastAdBuilder builder) {
        VastUtils<String> util = new VastUtils<>();
        rootErrorUrls = util.mergeLists(rootErrorUrls, builder.rootErrorUrls);
        errorUrls = util.mergeLists(errorUrls, builder.errorUrls);
        impressionUrls = util.mergeLists(impressionUrls, builder.impressionUrls);
        // The other viewability is taken as is when this one is absent, and merged when both exist.
        if (viewability == null) {
            viewability = builder.viewability;
        } else if (builder.viewability != null) {
            viewability = this.viewability.merge(builder.viewability);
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
        VastAdData data = new VastAdData();
        data.version = version;
        data.errorCode = errorCode;
        data.rootErrorUrls = rootErrorUrls;
        data.errorUrls = errorUrls;
        data.impressionUrls = impressionUrls;
        data.viewability = viewability;
        data.inlineAd = inlineAd;
        data.extensions = extensions;
        return data;
    }

    /**
     * Leaves inlineAd, impressionUrls, viewability and extensions null.
     */
    VastAdData buildDefault() {
        VastAdData data = new VastAdData();
        data.version = version;
        data.errorCode = errorCode;
        data.rootErrorUrls = rootErrorUrls;
        data.errorUrls = errorUrls;
        return data;
    }
}
