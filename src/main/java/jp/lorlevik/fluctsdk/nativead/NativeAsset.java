/*
 * Holds the text and image fields common to every native ad asset. Only title is required; the
 * other fields become null when missing. Subclasses reuse getImageUrl and getOptionalString to
 * read their own keys.
 */
package jp.lorlevik.fluctsdk.nativead;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NativeAsset {

    protected final String title;

    @Nullable
    private final String description;

    @Nullable
    private final String iconUrl;

    @Nullable
    private final String optOutIconUrl;

    @Nullable
    private final String optOutUrl;

    @Nullable
    private final String buttonLabel;

    @Nullable
    private final String advertiserName;

    @Nullable
    private final String productName;

    public NativeAsset(JSONObject response) throws JSONException {
        this.title = response.getString("title");
        this.description = getOptionalString(response, "description");
        // The icon is the first "img" entry of type 1; its absence gives null, not an error.
        this.iconUrl = getImageUrl(response, 1);
        this.optOutIconUrl = getOptionalString(response, "optoutIconURL");
        this.optOutUrl = getOptionalString(response, "optoutURL");
        this.buttonLabel = getOptionalString(response, "buttonLabel");
        this.advertiserName = getOptionalString(response, "advertiserName");
        this.productName = getOptionalString(response, "productName");
    }

    /**
     * Scans "img" in order and returns the first URL whose type matches. A JSONException ends the
     * scan with null, for example a missing array, an entry without an int type, or a match
     * without a url. A malformed entry therefore hides later matches.
     */
    @Nullable
    protected String getImageUrl(JSONObject assetJson, int targetType) {
        try {
            JSONArray imgList = assetJson.getJSONArray("img");

            int length = imgList.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = imgList.getJSONObject(i);
                if (jsonObject.getInt("type") == targetType) {
                    return jsonObject.getString("url");
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    @Nullable
    protected String getOptionalString(JSONObject assetJson, String key) {
        try {
            // An absent key gives null instead of throwing, unlike the required title.
            return assetJson.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    @Nullable
    public String getOptOutIconUrl() {
        return optOutIconUrl;
    }

    @Nullable
    public String getOptOutUrl() {
        return optOutUrl;
    }

    @Nullable
    public String getButtonLabel() {
        return buttonLabel;
    }

    @Nullable
    public String getAdvertiserName() {
        return advertiserName;
    }

    @Nullable
    public String getProductName() {
        return productName;
    }
}
