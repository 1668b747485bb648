/*
 * Parses a video ad: the shared fields via NativeAdResponse, then "asset" as a VideoAsset. Any
 * missing or malformed field throws from the constructor.
 */
package jp.lorlevik.fluctsdk.nativead;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdResponse extends NativeAdResponse {

    private final VideoAsset videoAsset;

    public VideoAdResponse(JSONObject response) throws JSONException {
        super(response);
        videoAsset = new VideoAsset(response.getJSONObject("asset"));
    }

    @Override
    public NativeAsset getAsset() {
        return getVideoAsset();
    }

    public VideoAsset getVideoAsset() {
        return this.videoAsset;
    }
}
