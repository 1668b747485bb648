/*
 * Builds rewarded-video log events on top of LogEventBuilder, sent to a fixed endpoint with the
 * RewardedEvent key as the event name. The constructor puts every RewardedParam key with
 * JSONObject.NULL, and the setters put those keys again with values from settings, an ad network
 * config, a mediation adapter or raw JSON. setFromJson reads the pkv triple and the class name
 * through getNestedString, which turns a missing path into null. getAdFormat marks every event as
 * REWARDED_VIDEO.
 */
package jp.lorlevik.fluctsdk.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.nativead.AdnetworkConfig;
import jp.lorlevik.fluctsdk.nativead.MediationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoRequest extends LogEventBuilder<RewardedVideoRequest> {

    public enum RewardedEvent {

        REQUEST_LORLEVIK("request_lorlevik"),
        FAILED_REQUEST("failed_request"),
        NO_CONTENT("no_content"),
        CREATIVE_PARSE_ERROR("creative_parse_error"),
        FAILED_MAKE_AD_CONFIG("failed_make_ad_config"),
        FAILED_MAKE_ADAPTERS("failed_make_adapters"),
        REQUEST_ADNW("request_adnw"),
        NOFILL("nofill"),
        READY("ready"),
        FAILED_READY("failed_ready"),
        START("start"),
        FAILED_PLAY("failed_play"),
        COMPLETE("complete"),
        CLICK("click"),
        CLOSE("close"),
        CRASH("crash");

        private final String key;

        RewardedEvent(final String key) {
            this.key = key;
        }

        @VisibleForTesting
        String getKey() {
            return key;
        }
    }

    public enum RewardedParam {

        IS_TEST_MODE("tm"),
        IS_DEBUG_MODE("dm"),
        CUSTOM_EVENT_NAME("cen"),
        ADNW_NAME("adn"),
        ADNW_SDK_VERSION("adv"),
        EXIST_INACTIVE_ADNW("hda");

        private final String key;

        RewardedParam(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public RewardedVideoRequest(final RewardedEvent event) {
        super("https://logs.example/rv/a", event.key);

        // Seeds every short key, such as tm or adn, with JSONObject.NULL so unset parameters are
        // still put.
        for (final RewardedParam param : RewardedParam.values()) {
            putParam(param, JSONObject.NULL);
        }
    }

    @VisibleForTesting
    static String getNestedString(final JSONObject base, String... pathToAttr) {
        // Treats every path element except the last as a nested object and reads the last one as a
        // string, e.g. (json, "pkv", "p") calls getJSONObject("pkv") and then getString("p"). A
        // missing key or a wrong type throws JSONException and yields null, and so does an empty
        // path, which never enters the loop.
        JSONObject targetJson = base;
        final int pathLength = pathToAttr.length;
        try {
            for (int i = 0; i < pathLength; i++) {
                if (i == pathLength - 1) {
                    return targetJson.getString(pathToAttr[i]);
                } else {
                    targetJson = targetJson.getJSONObject(pathToAttr[i]);
                }
            }
            return null;
        } catch (final JSONException e) {
            return null;
        }
    }

    @NonNull
    @Override
    protected RewardedVideoRequest self() {
        return this;
    }

    @Override
    protected LogEvent.AdFormat getAdFormat() {
        return LogEvent.AdFormat.REWARDED_VIDEO;
    }

    public RewardedVideoRequest setSettings(final LorlevikRewardedVideoSettings settings) {
        putParam(RewardedParam.IS_TEST_MODE, settings.isTestMode());
        putParam(RewardedParam.IS_DEBUG_MODE, settings.isDebugMode());
        // The hda flag records whether the settings contain a deactivated ad network.
        putParam(RewardedParam.EXIST_INACTIVE_ADNW, settings.containDeactivatedAdnw());
        return self();
    }

    public RewardedVideoRequest setVendorInfo(final AdnetworkConfig adnetworkConfig) {

        // The builder returned by withPkv is discarded here; the class name is then put under cen.
        withPkv(adnetworkConfig.getPkvP(),
                adnetworkConfig.getPkvK(),
                adnetworkConfig.getPkvV());
        putParam(RewardedParam.CUSTOM_EVENT_NAME, adnetworkConfig.getClassName());
        return self();
    }

    public RewardedVideoRequest setAdnwInfo(final MediationAdapter adapter) {
        putParam(RewardedParam.ADNW_NAME, adapter.getAdnetworkName());
        putParam(RewardedParam.ADNW_SDK_VERSION, adapter.getSdkVersion());
        return self();
    }

    public RewardedVideoRequest setFromJson(final JSONObject json) {
        // Each pkv part is looked up separately, so a pkv object that lacks only v still passes p
        // and k, with null for v.
        withPkv(getNestedString(json, "pkv", "p"), getNestedString(json, "pkv", "k"),
                getNestedString(json, "pkv", "v"));
        // class_name is read at the top level, and a missing one puts null under cen.
        putParam(RewardedParam.CUSTOM_EVENT_NAME, getNestedString(json, "class_name"));
        return self();
    }

    private void putParam(final RewardedParam param, @Nullable final Object value) {
        putField(param.getKey(), value);
    }
}
