/*
 * Adds a required VAST tag, an auto-play flag, and in-view and out-of-view ratios to the common
 * asset fields.
 */
package jp.lorlevik.fluctsdk.nativead;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAsset extends NativeAsset {
    private final String vastTag;
    private final boolean autoPlay;
    private final float inviewRatio;
    private final float outviewRatio;

    public VideoAsset(JSONObject response) throws JSONException {
        super(response);
        vastTag = response.getString("vasttag");
        autoPlay = response.getBoolean("autoPlay");
        // The ratios are read as strings and parsed; non-numeric text throws NumberFormatException
        // instead of JSONException.
        inviewRatio = Float.parseFloat(response.getString("inviewRatio"));
        outviewRatio = Float.parseFloat(response.getString("outviewRatio"));
    }

    public String getVastTag() {
        return vastTag;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public float getInviewRatio() {
        return inviewRatio;
    }

    public float getOutviewRatio() {
        return outviewRatio;
    }
}
