/*
 * Serves a loaded image ad through the NativeAdManager base. It supplies the context, parsed
 * response, tracking sender, bitmap cache and click URL, and tags events with the IMAGE media
 * type. There is no separate load step: setting a listener immediately reports the ad as loaded.
 * Release also evicts the ad's main image from the cache.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.log.NativeRequest;
import jp.lorlevik.fluctsdk.log.RequestCallback;
import jp.lorlevik.fluctsdk.media.TrackingSender;

public class NativeAdPresenter extends NativeAdManager {

    private final Context context;
    private final ImageAdResponse response;
    private final TrackingSender tracker;
    private final LruCache<String, Bitmap> cache;

    public NativeAdPresenter(Context context, ImageAdResponse response, LruCache<String, Bitmap> cache, RequestCallback callback) {
        this(context, response, new TrackingSender(), cache, callback);
    }

    @VisibleForTesting
    NativeAdPresenter(Context context, ImageAdResponse response, TrackingSender tracker, LruCache<String, Bitmap> cache, RequestCallback callback) {
        this.context = context;
        this.response = response;
        this.tracker = tracker;
        // The tracker gets its response listener here, once per presenter, before setListener can
        // run.
        this.tracker.setListener(new TrackingResponseListener());
        this.cache = cache;
        this.eventSender = callback;
    }

    @Override
    public void setListener(NativeAdEventListener listener) {
        this.listener = listener;

        // Content comes from the base's common fields plus the main image URL. ASSET_READY is sent
        // before onLoaded, so the event precedes anything the listener does in that callback.
        LorlevikNativeAdContent lorlevikNativeAdContent = buildContent()
            .setMainImageUrl(response.getImageAsset().getMainImageUrl())
            .build();

        sendEvent(createEvent(NativeRequest.NativeEvent.ASSET_READY));
        this.listener.onLoaded(lorlevikNativeAdContent);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public TrackingSender getUrlTracker() {
        return tracker;
    }

    @Override
    public NativeAdResponse getAdData() {
        return response;
    }

    @Override
    public LruCache<String, Bitmap> getImageCache() {
        return cache;
    }

    @Override
    public String getClickUrl() {
        return response.getImageAsset().getLinkUrl();
    }

    @Override
    void release() {
        super.release();
        // Runs after the base release and removes only the main image entry from the shared cache.
        cache.remove(response.getImageAsset().getMainImageUrl());
    }

    @Override
    NativeRequest createEvent(NativeRequest.NativeEvent event) {
        return new NativeRequest(event)
            .setMediaType(NativeRequest.MediaType.IMAGE);
    }

    @Override
    List<String> getImpressionUrls() {
        // This ad type has no impression URLs of its own; only the vendor's trackers from the
        // response are returned.
        return Collections.emptyList();
    }

    @Override
    List<String> getVendorImpressionUrls() {
        return response.getVendorImpression().getImpTrackers();
    }
}
