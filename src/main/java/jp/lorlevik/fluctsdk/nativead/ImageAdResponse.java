/*
 * Parses an image ad: the shared fields via NativeAdResponse, then the "asset" object as an
 * ImageAsset. A missing or malformed asset makes the constructor throw JSONException.
 */
package jp.lorlevik.fluctsdk.nativead;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAdResponse extends NativeAdResponse {

    private final ImageAsset imageAsset;

    public ImageAdResponse(JSONObject response) throws JSONException {
        super(response);
        imageAsset = new ImageAsset(response.getJSONObject("asset"));
    }

    @Override
    public NativeAsset getAsset() {
        return getImageAsset();
    }

    public ImageAsset getImageAsset() {
        return imageAsset;
    }
}
