/*
 * Adds a required main image URL and click-through link URL to the common asset fields; parsing
 * fails if either is absent.
 */
package jp.lorlevik.fluctsdk.nativead;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAsset extends NativeAsset {
    private final String mainImageUrl;
    private final String linkUrl;

    public ImageAsset(JSONObject response) throws JSONException {
        super(response);

        // The main image is the first "img" entry of type 3. getImageUrl returns null instead of
        // throwing, so this check turns its absence into a failure.
        String mainImageUrl = getImageUrl(response, 3);
        if (mainImageUrl == null) {
            throw new JSONException("no main image url in asset");
        }
        this.mainImageUrl = mainImageUrl;

        JSONObject link = response.getJSONObject("link");
        this.linkUrl = link.getString("url");
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
