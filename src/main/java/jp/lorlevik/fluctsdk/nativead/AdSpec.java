package jp.lorlevik.fluctsdk.nativead;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a native ad response that hold whether or not it carries an ad: the pkv values
 * ("pkv": {"p", "k", "v"}) and the URLs to call when there is no ad ("nofilltrackers"). Both are
 * optional.
 */
public class AdSpec {
    @Nullable
    private final JSONObject pkv;
    private final List<String> trackingUrls = new ArrayList<>();

    public AdSpec(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        pkv = json.optJSONObject("pkv");
        JSONArray trackers = json.optJSONArray("nofilltrackers");
        for (int i = 0; trackers != null && i < trackers.length(); i++) {
            trackingUrls.add(trackers.getString(i));
        }
    }

    public List<String> getTrackingUrls() {
        return trackingUrls;
    }

    @Nullable
    public String getPkvP() {
        return pkv != null ? pkv.optString("p", null) : null;
    }

    @Nullable
    public String getPkvK() {
        return pkv != null ? pkv.optString("k", null) : null;
    }

    @Nullable
    public String getPkvV() {
        return pkv != null ? pkv.optString("v", null) : null;
    }
}
