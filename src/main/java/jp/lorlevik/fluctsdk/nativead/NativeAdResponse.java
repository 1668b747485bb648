/*
 * Parses the fields shared by every native ad response from a JSON object: vendor name, type,
 * priority, two impression triggers and the p/k/v strings. The asset is left to subclasses through
 * getAsset. Every field is required, so a missing key or wrong type makes the constructor throw
 * and no partly built response exists. ImpressionTrigger bundles the rule for counting an
 * impression: trigger type, visible delay, visible pixel ratio and tracker URLs.
 */
package jp.lorlevik.fluctsdk.nativead;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NativeAdResponse {

    // ベンダ名
    private final String vendorName;
    // ネイティブ広告の種類
    private final String type;
    private final String pkvP;
    private final String pkvK;
    private final String pkvV;
    private final ImpressionTrigger lorlevikImpression;
    private final ImpressionTrigger vendorImpression;
    private final int priority;

    public static class ImpressionTrigger {
        private final TriggerType triggerType;
        private final int viewableDelayMillis;
        private final float viewablePixelRatio;
        private final List<String> impTrackers;

        public ImpressionTrigger(TriggerType triggerType, int viewableDelayMillis, float viewablePixelRatio, List<String> impTrackers) {
            this.triggerType = triggerType;
            this.viewableDelayMillis = viewableDelayMillis;
            this.viewablePixelRatio = viewablePixelRatio;
            this.impTrackers = impTrackers;
        }

        enum TriggerType {
            /**
             * The only supported trigger; its value "0" is also its ordinal, which parseImpression
             * relies on.
             */
            VIEWABLE_DETERMINE("0");

            private final String value;

            TriggerType(String value) {
                this.value = value;
            }

            String getValue() {
                return value;
            }
        }

        public int getViewableDelayMillis() {
            return viewableDelayMillis;
        }

        public float getViewablePixelRatio() {
            return viewablePixelRatio;
        }

        public List<String> getImpTrackers() {
            return impTrackers;
        }
    }

    /**
     * "imp" must hold both lorlevikImp and vendorImp, and "pkv" must hold p, k and v.
     */
    public NativeAdResponse(JSONObject response) throws JSONException {
        this.vendorName = response.getString("vendorName");
        this.type = response.getString("type");
        this.priority = response.getInt("priority");
        // Both triggers come from the same "imp" object, under lorlevikImp and vendorImp.
        lorlevikImpression = parseImpression(response.getJSONObject("imp").getJSONObject("lorlevikImp"));
        vendorImpression = parseImpression(response.getJSONObject("imp").getJSONObject("vendorImp"));
        pkvP = response.getJSONObject("pkv").getString("p");
        pkvK = response.getJSONObject("pkv").getString("k");
        pkvV = response.getJSONObject("pkv").getString("v");
    }

    public abstract NativeAsset getAsset();

    private ImpressionTrigger parseImpression(JSONObject jsonObject) throws JSONException {
        int triggerTypeValue = jsonObject.getInt("triggerType");

        // The int is compared in string form, so any trigger type other than 0 throws here, before
        // the enum lookup.
        if (!ImpressionTrigger.TriggerType.VIEWABLE_DETERMINE.getValue().equals(String.valueOf(triggerTypeValue))) {
            throw new JSONException("unsupported trigger type " + triggerTypeValue);
        }
        // After the check the value is 0, so indexing values() picks VIEWABLE_DETERMINE at ordinal
        // 0.
        ImpressionTrigger.TriggerType triggerType = ImpressionTrigger.TriggerType.values()[triggerTypeValue];

        int viewableDelayMillis = jsonObject.getInt("viewableDelayMillis");
        // The ratio is read as a string and parsed; non-numeric text throws NumberFormatException
        // rather than JSONException.
        float viewablePixelRatio = Float.parseFloat(jsonObject.getString("viewablePixelRatio"));
        // The tracker array is required, and an empty array gives an empty list with response
        // order kept.
        List<String> impTrackers = parseTrackers(jsonObject.getJSONArray("imptrackers"));
        return new ImpressionTrigger(
            triggerType,
            viewableDelayMillis,
            viewablePixelRatio,
            impTrackers
        );
    }

    private List<String> parseTrackers(JSONArray imptrackers) throws JSONException {
        List<String> trackers = new ArrayList<>();
        int len = imptrackers.length();
        for (int i = 0; i < len; i++) {
            trackers.add(imptrackers.getString(i));
        }
        return trackers;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getType() {
        return type;
    }

    public ImpressionTrigger getLorlevikImpression() {
        return lorlevikImpression;
    }

    public ImpressionTrigger getVendorImpression() {
        return vendorImpression;
    }

    public String getPkvP() {
        return pkvP;
    }

    public String getPkvK() {
        return pkvK;
    }

    public String getPkvV() {
        return pkvV;
    }
}
