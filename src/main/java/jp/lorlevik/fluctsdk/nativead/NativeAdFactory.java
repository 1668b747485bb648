/*
 * Parses an ad response JSON string and turns its first ad into a presenter. If the ad's "asset"
 * object has a "vasttag" value, the result is a VideoPresenter that gets a new CacheStore.
 * Otherwise it is a NativeAdPresenter. Both receive the bitmap cache from BitmapCache.getCache and
 * the caller's RequestCallback.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;

import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.cache.CacheStore;
import jp.lorlevik.fluctsdk.log.DeviceInfo;
import jp.lorlevik.fluctsdk.log.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdFactory {
    private final Context context;

    public NativeAdFactory(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the top-level object has no "ads" key. Only element 0 is read, so later
     * ads are ignored. Malformed JSON, a non-array "ads" or an empty array throws JSONException to
     * the caller.
     */
    @Nullable
    public NativeAdManager createAd(String content, RequestCallback requestCallback, DeviceInfo deviceInfo) throws JSONException {
        NativeAdManager nativeAdPresenter;
        JSONObject jsonObject = new JSONObject(content);
        if (!jsonObject.has("ads")) {
            return null;
        }

        JSONObject ad = jsonObject.getJSONArray("ads").getJSONObject(0);
        if (isVastAd(ad)) {
            VideoAdResponse videoAdResponse = new VideoAdResponse(ad);
            nativeAdPresenter = new VideoPresenter(context, videoAdResponse, new CacheStore(context), BitmapCache.getCache(context), requestCallback, deviceInfo);
        } else {
            ImageAdResponse imageAdResponse = new ImageAdResponse(ad);
            nativeAdPresenter = new NativeAdPresenter(context, imageAdResponse, BitmapCache.getCache(context), requestCallback);
        }
        return nativeAdPresenter;
    }

    /**
     * A missing "asset" object or missing "vasttag" key makes a getter throw JSONException, which
     * maps to false. The ad then falls back to the image path instead of failing creation.
     */
    private boolean isVastAd(JSONObject ad) {
        boolean isVastAd;
        try {
            ad.getJSONObject("asset").getString("vasttag");
            isVastAd = true;
        } catch (JSONException e) {
            isVastAd = false;
        }
        return isVastAd;
    }
}
