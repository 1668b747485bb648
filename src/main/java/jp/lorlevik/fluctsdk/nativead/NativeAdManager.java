/*
 * Shared base for native ad presenters. Subclasses supply the context, response data, URL tracker,
 * image cache, click URL and tracking URL lists through the abstract getters. This base builds the
 * public content, loads images, handles clicks and runs two independent viewability trackers.
 * Events go out through eventSender.onBuilt, and UI outcomes are reported to listener. setAdView
 * should precede startTracking, because each tracker is built with or attached to the current
 * adView. release stops both trackers and evicts the icon bitmap.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.log.NativeRequest;
import jp.lorlevik.fluctsdk.log.RequestCallback;
import jp.lorlevik.fluctsdk.media.BitmapLoader;
import jp.lorlevik.fluctsdk.media.HttpResponse;
import jp.lorlevik.fluctsdk.media.TrackingSender;
import jp.lorlevik.fluctsdk.media.ViewabilityTracker;

/**
 * ネイティブ広告の表示・インタラクションを制御する
 */
abstract class NativeAdManager {

    /**
     * Dereferenced by every sendEvent call without a null check, so a subclass must assign it
     * before any event can fire.
     */
    protected RequestCallback eventSender;
    @Nullable
    private View adView;
    @Nullable
    private ViewabilityTracker impressionTracker;
    @Nullable
    private ViewabilityTracker vendorImpressionTracker;
    /**
     * Called from image callbacks, click handling and tracking responses without null checks.
     */
    protected NativeAdEventListener listener;

    void setAdView(@Nullable View adView) {
        this.adView = adView;
    }

    /**
     * Copies asset fields into a builder for the app. The opt-out icon URL is passed on only when
     * an opt-out destination URL exists, so an icon without a target never reaches the content.
     */
    @SuppressLint("ClickableViewAccessibility")
    LorlevikNativeAdContent.Builder buildContent() {
        LorlevikNativeAdContent.Builder nativeAdContentBuilder = new LorlevikNativeAdContent.Builder(
                getAdData().getAsset().getTitle()
        );
        nativeAdContentBuilder.setDescription(getAdData().getAsset().getDescription());
        nativeAdContentBuilder.setIconUrl(getAdData().getAsset().getIconUrl());
        nativeAdContentBuilder.setProductName(getAdData().getAsset().getProductName());
        nativeAdContentBuilder.setAdvertiserName(getAdData().getAsset().getAdvertiserName());
        nativeAdContentBuilder.setCallToActionLabel(getAdData().getAsset().getButtonLabel());

        if (getAdData().getAsset().getOptOutUrl() != null) {
            nativeAdContentBuilder.setOptOutIconUrl(getAdData().getAsset().getOptOutIconUrl());
        }
        return nativeAdContentBuilder;
    }

    /**
     * Starts the activity only when the package manager finds at least one matching default
     * activity for the ACTION_VIEW intent. Otherwise it returns false, so onViewClicked can record
     * CANNOT_OPEN_URL.
     */
    boolean openUrl(String url) {
        boolean canOpen = false;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> resInfoList = getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (!(resInfoList == null || resInfoList.isEmpty())) {
            canOpen = true;
            getContext().startActivity(intent);
        }

        return canOpen;
    }

    /**
     * Sends each URL in list order through the subclass's tracker; from only labels the log line,
     * and an empty list sends nothing.
     */
    void trackUrls(List<String> urls, String from) {
        for (String u : urls) {
            getUrlTracker().track(u);
            LorlevikInternalLog.d("NativeAdManager", "[%s] tracking event url: [%s]", from, u);
        }
    }

    void sendEvent(NativeRequest event) {
        eventSender.onBuilt(event);
    }

    float getVisibilityRatio() {
        Rect visibleRect = new Rect();
        // A fresh Rect per call keeps results from one call out of the next.
        return calculateVisibleRatio(adView, visibleRect);
    }

    @VisibleForTesting
    float calculateVisibleRatio(View adView, Rect visibleRect) {
        return (adView != null && adView.getVisibility() == View.VISIBLE && adView.getGlobalVisibleRect(visibleRect)) ?
                (((float) visibleRect.width()) * visibleRect.height()) /
                        (((float) adView.getWidth()) * ((float) adView.getHeight()))
                : 0;
    }

    abstract Context getContext();

    abstract TrackingSender getUrlTracker();

    abstract NativeRequest createEvent(NativeRequest.NativeEvent nativeEvent);

    abstract NativeAdResponse getAdData();

    abstract LruCache<String, Bitmap> getImageCache();

    abstract String getClickUrl();

    abstract List<String> getImpressionUrls();

    abstract List<String> getVendorImpressionUrls();

    abstract void setListener(NativeAdEventListener listener);

    //========================
    // ネイティブ広告トラッキング
    //========================
    void startTracking() {
        // imp, vendor impの計測をそれぞれ開始する
        startImpressionTracking();
        startVendorImpressionTracking();
    }

    /**
     * インプレッションの発射タイミングの通知
     */
    private void startImpressionTracking() {
        // Re-attaching the existing tracker to the current adView avoids creating a second tracker
        // whose listener could fire the impression again.
        if (impressionTracker != null) {
            impressionTracker.attach(adView);
        } else {
            // When the lorlevik impression exposure is reached, the event is logged first, then the
            // lorlevik impression URLs and then the additional impression URLs are sent.
            impressionTracker = new ViewabilityTracker(adView, getAdData().getLorlevikImpression(), new ViewabilityTracker.ExposureListener() {
                @Override
                public void onTimeout() {
                    // ネイティブとしてのインプレッションを送信
                    sendEvent(createEvent(NativeRequest.NativeEvent.LORLEVIK_IMPRESSION));
                    // Order on exposure: the LORLEVIK_IMPRESSION event is sent first, then the
                    // response's own impression trackers, then the subclass's extra impression
                    // URLs.
                    trackUrls(getAdData().getLorlevikImpression().getImpTrackers(), "imp");
                    trackUrls(getImpressionUrls(), "additional event on imp");
                }
            });
        }
    }

    /**
     * ベンダーインプレッションの発射タイミングの通知
     */
    private void startVendorImpressionTracking() {
        // Follows the same create-once, re-attach-later rule, but uses the vendor exposure
        // settings from getVendorImpression.
        if (vendorImpressionTracker != null) {
            vendorImpressionTracker.attach(adView);
        } else {
            // Sends only the vendor URLs, independently of the lorlevik impression tracker.
            vendorImpressionTracker = new ViewabilityTracker(adView, getAdData().getVendorImpression(), new ViewabilityTracker.ExposureListener() {
                @Override
                public void onTimeout() {
                    // ベンダーとしてのインプレッションを送信
                    sendEvent(createEvent(NativeRequest.NativeEvent.VENDOR_IMPRESSION));
                    trackUrls(getVendorImpressionUrls(), "imp");
                }
            });
        }
    }

    /**
     * Trackers are stopped but not discarded, so a later startTracking re-attaches them; any
     * tracker not yet created is skipped.
     */
    void stopTracking() {
        if (impressionTracker != null) {
            impressionTracker.stop();
        }
        if (vendorImpressionTracker != null) {
            vendorImpressionTracker.stop();
        }
    }

    /**
     * Only the icon bitmap is evicted, keyed by its URL; other bitmaps loaded through loadImage
     * stay in the cache.
     */
    void release() {
        stopTracking();
        if (getAdData().getAsset().getIconUrl() != null) {
            getImageCache().remove(getAdData().getAsset().getIconUrl());
        }
    }

    //========================
    // 広告アセットの読み込み
    //========================
    void loadImage(String url, ImageView imageView, NativeAdViewHolder.AssetType assetType) {
        // BitmapLoader stores the bitmap in getImageCache under url, and ImageLoadHandler reads it
        // back with the same key.
        new BitmapLoader().load(url, getImageCache(), new ImageLoadHandler(url, imageView, assetType));
    }

    /**
     * Calls onLeftApp at most once per instance, when a successful tracking response's request URL
     * exactly equals one of the lorlevik impression tracker URLs.
     */
    class TrackingResponseListener implements TrackingSender.Listener {
        private boolean notified = false;

        @Override
        public void onComplete(@Nullable HttpResponse response, @Nullable Exception exception) {
            // A null response or any exception ends handling, as does an earlier match, which
            // keeps later responses from notifying again.
            if (notified || response == null || exception != null) {
                return;
            }
            String actualClickUrl = response.getRequest().getUrl().toString();
            for (String url : getAdData().getLorlevikImpression().getImpTrackers()) {
                if (url.equals(actualClickUrl)) {
                    listener.onLeftApp();
                    notified = true;
                }
            }
        }
    }

    /**
     * Per-request callback that remembers which view to fill and which asset kind it is, so
     * success and failure can be reported differently.
     */
    class ImageLoadHandler implements BitmapLoader.Callback {
        private final String url;
        private final ImageView imageView;
        private final NativeAdViewHolder.AssetType assetType;

        ImageLoadHandler(String url, ImageView imageView, NativeAdViewHolder.AssetType assetType) {
            this.url = url;
            this.imageView = imageView;
            this.assetType = assetType;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onLoaded(final LruCache<String, Bitmap> cache) {
            // LruCache.get returns null for a missing key, which clears the image instead of
            // throwing. The view becomes clickable only after a load succeeds.
            imageView.setImageBitmap(cache.get(url));
            setClickListener(imageView);

            if (assetType == NativeAdViewHolder.AssetType.MAIN_IMAGE) {
                listener.onMainImageLoaded();
            }
        }

        @Override
        public void onError(Exception exception) {
            // Maps the asset kind to its failure event; ADCHOICE reports
            // VIDEO_PLAYER_ICON_DOWNLOAD_FAILED. Every failure is then sent with LOAD_FAILED and
            // the exception's stack trace before the listener is told.
            NativeRequest.NativeEvent failedEvent = null;
            switch (assetType) {
                case ICON:
                    failedEvent = NativeRequest.NativeEvent.ICON_IMAGE_LOAD_FAILED;
                    break;
                case ADCHOICE:
                    failedEvent = NativeRequest.NativeEvent.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                case MAIN_IMAGE:
                    failedEvent = NativeRequest.NativeEvent.STATIC_IMAGE_LOAD_FAILED;
                    break;
                default:
                    break;
            }
            sendEvent(createEvent(failedEvent).withErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .withStackTrace(Log.getStackTraceString(exception)));
            listener.onLoadError(LorlevikErrorCode.LOAD_FAILED);
        }
    }

    //========================
    // インタラクション
    //========================
    void setClickListener(View view) {
        // Routes taps to onViewClicked so subclasses can override click handling in one place.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked(view);
            }
        });
    }

    /**
     * Viewをクリックした時にする処理
     */
    void onViewClicked(View view) {
        // クリック時の処理を分岐する。
        String urlToOpen;
        // The ad-choice view opens the opt-out URL and sends no CLICK event. Any other view counts
        // as an ad click and records CLICK before the open is attempted.
        if (view instanceof LorlevikNativeAdAdchoiceView) {
            urlToOpen = getAdData().getAsset().getOptOutUrl();
        } else {
            urlToOpen = getClickUrl();
            sendEvent(createEvent(NativeRequest.NativeEvent.CLICK));
        }

        // URLを開く。URLがnullか開けなければCANNOT_OPEN_URLを送信
        if (urlToOpen == null || !openUrl(urlToOpen)) {
            // The extra info carries the URL that failed, which may be null.
            sendEvent(createEvent(NativeRequest.NativeEvent.CANNOT_OPEN_URL).withExtraInfo(urlToOpen));
        }
        // Called whether or not a URL opened, including for ad-choice taps.
        listener.onClicked();
    }

    /**
     * Callbacks from the presenter to its owner for load results, image readiness, clicks and
     * leaving the app.
     */
    interface NativeAdEventListener {
        void onLoaded(LorlevikNativeAdContent nativeAdContent);

        void onError(LorlevikAdError error);

        void onLeftApp();

        void onLoadError(LorlevikErrorCode loadError);

        void onMainImageLoaded();

        void onClicked();
    }
}
