/*
 * Copies the attributes of a media file element and its URL text into public fields. Numbers go
 * through VastUtils.parseFloat, and the boolean flags are true only for the exact text "true".
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import org.w3c.dom.Element;

import jp.lorlevik.fluctsdk.vast.VastUtils;

/**
 * {@code <MediaFile>}
 *
 * url と、その付随属性のmodelです
 */
public class MediaFile {
    public String delivery;
    public String type;

    public Float width;
    public Float height;

    public String codec;
    public String mediaFileId;

    public Float bitrate;
    public Float minBitrate;
    public Float maxBitrate;

    public boolean scalable;
    public boolean maintainAspectRatio;

    public String apiFramework;
    public String url;

    private MediaFile() {
        // do nothing
    }

    public MediaFile(Element el) {
        delivery = el.getAttribute("delivery");
        type = el.getAttribute("type");
        width = VastUtils.parseFloat(el.getAttribute("width"));
        height = VastUtils.parseFloat(el.getAttribute("height"));

        this.codec = el.getAttribute("codec");
        this.mediaFileId = el.getAttribute("id");
        this.bitrate = VastUtils.parseFloat(el.getAttribute("bitrate"));
        this.minBitrate = VastUtils.parseFloat(el.getAttribute("minBitrate"));
        this.maxBitrate = VastUtils.parseFloat(el.getAttribute("maxBitrate"));
        // The comparison is case-sensitive, so "TRUE", "1" or a missing attribute all give false.
        this.scalable = "true".equals(el.getAttribute("scalable"));
        this.maintainAspectRatio = "true".equals(el.getAttribute("maintainAspectRatio"));
        this.apiFramework = el.getAttribute("apiFramework");

        // getTextContent joins all descendant text without trimming, so whitespace around the URL
        // stays in this field.
        this.url = el.getTextContent();
    }
}
