/*
 * Builds log events for native custom-rendering ads on top of LogEventBuilder, sent to a fixed
 * endpoint with the chosen event's key as the event name. The constructor first puts every
 * NativeParam key with JSONObject.NULL. The fluent setters then put real values for the keys they
 * cover and return this builder so calls chain. Values come from an ad response, an ad spec, a
 * view binder or plain strings, and the pkv triple goes through the inherited withPkv. getAdFormat
 * tags every event as NATIVE_CUSTOM_RENDERING.
 */
package jp.lorlevik.fluctsdk.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.nativead.AdSpec;
import jp.lorlevik.fluctsdk.nativead.NativeAdResponse;

import org.json.JSONObject;

public class NativeRequest extends LogEventBuilder<NativeRequest> {

    /**
     * Field keys written into the event; the enum is private, so only the setters below choose
     * which keys are written.
     */
    private enum NativeParam {

        VAST_ID("vast_id"),
        VENDOR_NAME("vendor"),
        DELIVER_TYPE("deliver_type"),
        MEDIA_TYPE("media_type"),

        PROTOCOLS("protocols"),
        API_VERSION("api"),
        MIMES("mimes"),

        ELEMENT_TITLE("e_title"),
        ELEMENT_DESCRIPTION("e_description"),
        ELEMENT_MAIN_MEDIA("e_mainMedia"),
        ELEMENT_ICON("e_icon"),
        ELEMENT_ADCHOICE("e_adchoice"),
        ELEMENT_BUTTON_LABEL("e_buttonLabel"),
        ELEMENT_ADVERTISER_NAME("e_advertiserName"),
        ELEMENT_PRODUCT_NAME("e_productName"),

        VAST_ERROR_CODE("vast_error_code");

        /**
         * JSON field name handed to putField for this parameter.
         */
        private final String key;

        NativeParam(final String key) {
            this.key = key;
        }
    }

    /**
     * The key is passed to the superclass constructor as the event name, e.g. LORLEVIK_IMPRESSION
     * sends "lorlevik_imp".
     */
    public enum NativeEvent {

        REQUEST_LORLEVIK("request_lorlevik"),
        FAILED_REQUEST("failed_request"),
        FAILED_MAKE_AD_CONFIG("failed_make_ad_config"),
        NOFILL("nofill"),
        ASSET_READY("asset_ready"),
        FAILED_READY("failed_ready"),
        VAST_PARSE_ERROR("vast_parse_error"),
        ICON_IMAGE_LOAD_FAILED("icon_image_load_failed"),
        VIDEO_PLAYER_ICON_DOWNLOAD_FAILED("video_player_icon_download_failed"),
        ENDCARD_IMAGE_LOAD_FAILED("endcard_image_load_failed"),
        STATIC_IMAGE_LOAD_FAILED("static_image_load_failed"),
        VIDEO_LOAD_FAILED("video_load_failed"),
        VIDEO_READY("video_ready"),
        FAILED_VIDEO_READY("failed_video_ready"),
        VIDEO_START("video_start"),
        VIDEO_FIRST_QUARTILE("video_first_quartile"),
        VIDEO_MIDPOINT("video_midpoint"),
        VIDEO_THIRD_QUARTILE("video_third_quartile"),
        VIDEO_COMPLETE("video_complete"),
        FAILED_PLAY("failed_play"),
        ENDCARD_VISIBLE("endcard_visible"),
        CLICK("click"),
        ENDCARD_CLICK("endcard_click"),
        CANNOT_OPEN_URL("cannot_open_url"),
        DESTROY("destroy"),
        LORLEVIK_IMPRESSION("lorlevik_imp"),
        VENDOR_IMPRESSION("vendor_imp"),
        CRASH("crash");

        private final String key;

        NativeEvent(final String key) {
            this.key = key;
        }
    }

    /**
     * Only the key string is logged, e.g. IMAGE is written as "image" under media_type.
     */
    public enum MediaType {

        VIDEO("video"),
        IMAGE("image");

        private final String key;

        MediaType(final String key) {
            this.key = key;
        }
    }

    public NativeRequest(final NativeEvent event) {
        super("https://logs.example/ncr/a", event.key);

        // Each parameter key is put with JSONObject.NULL before any setter runs, so keys a caller
        // never sets are still put, with a JSON null value.
        for (final NativeParam param : NativeParam.values()) {
            putParam(param, JSONObject.NULL);
        }
    }

    @NonNull
    @Override
    protected NativeRequest self() {
        // Returned by the fluent setters so chained calls keep the NativeRequest type through the
        // generic base class.
        return this;
    }

    public NativeRequest setProtocols(final String protocols) {
        putParam(NativeParam.PROTOCOLS, protocols);
        return self();
    }

    public NativeRequest setApiVersion(final String apiVersion) {
        putParam(NativeParam.API_VERSION, apiVersion);
        return self();
    }

    public NativeRequest setMimes(final String mimes) {
        putParam(NativeParam.MIMES, mimes);
        return self();
    }

    /**
     * Writes the vendor name and deliver type, then passes the pkv values to withPkv and returns
     * its result as this builder.
     */
    public NativeRequest setAdInfo(final NativeAdResponse adResponse) {
        putParam(NativeParam.VENDOR_NAME, adResponse.getVendorName());
        putParam(NativeParam.DELIVER_TYPE, adResponse.getType());
        return withPkv(adResponse.getPkvP(), adResponse.getPkvK(), adResponse.getPkvV());
    }

    public NativeRequest setAdSpec(final AdSpec adSpec) {
        // Only the pkv values come from the spec; no NativeParam key is written here.
        return withPkv(adSpec.getPkvP(), adSpec.getPkvK(), adSpec.getPkvV());
    }

    public NativeRequest setViewBinder(final LorlevikViewBinder binder) {
        // Each element flag is true when the binder has an id for that view, e.g. a binder with a
        // title id but no icon id logs e_title true and e_icon false.
        putParam(NativeParam.ELEMENT_TITLE, binder.getTitleId() != null);
        putParam(NativeParam.ELEMENT_DESCRIPTION, binder.getDescriptionId() != null);
        putParam(NativeParam.ELEMENT_MAIN_MEDIA, binder.getMainMediaLayoutId() != null);
        putParam(NativeParam.ELEMENT_ICON, binder.getIconId() != null);
        putParam(NativeParam.ELEMENT_ADCHOICE, binder.getAdchoiceId() != null);
        putParam(NativeParam.ELEMENT_BUTTON_LABEL, binder.getCallToActionLabelId() != null);
        putParam(NativeParam.ELEMENT_ADVERTISER_NAME, binder.getAdvertiserNameId() != null);
        putParam(NativeParam.ELEMENT_PRODUCT_NAME, binder.getProductNameId() != null);
        return self();
    }

    public NativeRequest setVastId(final String vastId) {
        putParam(NativeParam.VAST_ID, vastId);
        return self();
    }

    public NativeRequest setMediaType(final MediaType mediaType) {
        putParam(NativeParam.MEDIA_TYPE, mediaType.key);
        return self();
    }

    public NativeRequest setVastErrorCode(final String errorCode) {
        putParam(NativeParam.VAST_ERROR_CODE, errorCode);
        return self();
    }

    /**
     * Routes every parameter write through the enum so that only declared keys reach putField.
     */
    private void putParam(final NativeParam param, @Nullable final Object value) {
        putField(param.key, value);
    }

    @Override
    protected LogEvent.AdFormat getAdFormat() {
        return LogEvent.AdFormat.NATIVE_CUSTOM_RENDERING;
    }
}
