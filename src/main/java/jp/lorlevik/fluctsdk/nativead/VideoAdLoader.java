/*
 * Loads a video ad as a chain of ChainStep objects that share one AdAssets. setListener starts
 * VastParseStep. Its VAST success callback links the remaining steps and hands the assets on. Each
 * download step calls its next step from its success callback, and ListenerStep at the end reports
 * onAssetsReady. Bitmaps go into the shared LruCache, and AdAssets reads the icons and end card
 * back from it by URL. Any error goes straight to the LoadListener, and the chain stops because no
 * next step is called.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.cache.CacheStore;
import jp.lorlevik.fluctsdk.media.BitmapLoader;
import jp.lorlevik.fluctsdk.media.VideoPreloader;
import jp.lorlevik.fluctsdk.vast.VastAdData;
import jp.lorlevik.fluctsdk.vast.VastError;
import jp.lorlevik.fluctsdk.vast.VastParser;
import jp.lorlevik.fluctsdk.internal.vast.model.MediaFile;

/**
 * Loads a video ad step by step: parse the VAST, fetch the player icons, the video and the end
 * card image, then report the assets. The cancelled flag stops the chain at the next success
 * callback or VAST failure.
 */
public class VideoAdLoader {
    /**
     * These URLs are both download sources and cache keys; AdAssets' icon getters look them up in
     * the bitmap cache.
     */
    private final static String SOUND_ON = "https://cdn.example/sdk/img/a/ncr/sound_on.png";
    private final static String SOUND_OFF = "https://cdn.example/sdk/img/a/ncr/sound_off.png";
    private final static String PLAY_VIDEO = "https://cdn.example/sdk/img/a/ncr/video_play.png";

    /**
     * Once cancel sets this, nothing resets it, so a cancelled loader never reports assets again.
     */
    private boolean cancelled = false;

    interface LoadListener {
        void onLoadError(LoadError error, @Nullable Exception e);
        void onVastError(@Nullable VastError error, @NonNull List<String> errorUrls);
        void onAssetsReady(AdAssets assets);
    }

    /**
     * Tells which step failed; all the player icon downloads share one value.
     */
    enum LoadError {
        NO_VIDEO_RESOURCE_URL_IN_VAST,
        VIDEO_PLAYER_ICON_DOWNLOAD_ERROR,
        ENDCARD_IMAGE_DOWNLOAD_ERROR,
        VIDEO_DOWNLOAD_ERROR,
    }

    /**
     * Error paths skip the callback when this is null, while ListenerStep throws instead.
     */
    @Nullable
    private LoadListener listener;
    private final VideoAdResponse adSource;
    private final CacheStore fileStorage;
    private final LruCache<String, Bitmap> bitmapCache;
    private final BitmapLoader imageDownloader;
    private final VideoPreloader videoDownloader;
    private final VastParser vastLoader;

    VideoAdLoader(VideoAdResponse adSource, CacheStore fileStorage, LruCache<String, Bitmap> bitmapCache,
                  BitmapLoader imageDownloader, VideoPreloader videoDownloader, VastParser vastLoader) {
        this.adSource = adSource;
        this.fileStorage = fileStorage;
        this.bitmapCache = bitmapCache;
        this.imageDownloader = imageDownloader;
        this.videoDownloader = videoDownloader;
        this.vastLoader = vastLoader;
    }

    /**
     * Each call starts a new VAST parse with fresh AdAssets backed by the shared bitmap cache.
     */
    void setListener(LoadListener listener) {
        this.listener = listener;
        // listenerが設定されたタイミングで普通は起動する
        new VastParseStep().handle(new AdAssets(this.bitmapCache));
    }

    /**
     * 非同期タスクをキャンセルする
     */
    void cancel() {
        // The flag is set before the downloaders are cancelled, so a success callback that still
        // arrives is dropped.
        this.cancelled = true;
        this.videoDownloader.cancel();
        this.imageDownloader.cancel();
    }

    /**
     * Filled as the chain runs: vastAd and mediaFile after parsing, imageUrl from the companion,
     * and videoUrl after the video download. Bitmaps are not stored here but read from the cache.
     */
    static class AdAssets {
        @Nullable
        private VastAdData vastAd;
        private String videoUrl;
        private MediaFile mediaFile;
        @Nullable
        private String imageUrl;
        private final LruCache<String, Bitmap> bitmapCache;

        AdAssets(LruCache<String, Bitmap> bitmapCache) {
            this.bitmapCache = bitmapCache;
        }

        @Nullable
        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(@Nullable String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Nullable
        VastAdData getVastAd() {
            return vastAd;
        }

        public void setVastAd(@Nullable VastAdData vastAd) {
            this.vastAd = vastAd;
        }

        String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        MediaFile getMediaFile() {
            return mediaFile;
        }

        public void setMediaFile(MediaFile mediaFile) {
            this.mediaFile = mediaFile;
        }

        @Nullable
        Bitmap getImage() {
            // Null when the ad has no end card image, or when the cache has evicted that bitmap.
            return imageUrl == null ? null : bitmapCache.get(imageUrl);
        }

        Bitmap getSoundOnIcon() {
            return bitmapCache.get(SOUND_ON);
        }

        Bitmap getSoundOffIcon() {
            return bitmapCache.get(SOUND_OFF);
        }

        Bitmap getPlayIcon() {
            return bitmapCache.get(PLAY_VIDEO);
        }

        public LruCache<String, Bitmap> getBitmapCache() {
            return bitmapCache;
        }
    }

    /**
     * 責務の連鎖を実現するためのクラス
     */
    class ListenerStep extends ChainStep {
        @Nullable
        private final LoadListener listener;

        public ListenerStep(@Nullable LoadListener listener) {
            this.listener = listener;
        }

        @Override
        void handle(AdAssets assets) {
            // A chain that finishes after cancel ends here silently.
            if (cancelled) {
                return;
            }

            // A missing listener at the end of the chain throws rather than being skipped.
            if (listener == null) {
                throw new IllegalStateException("no listener for callback");
            }
            listener.onAssetsReady(assets);
        }
    }

    class VideoDownloadStep extends ChainStep {
        private final String videoUrl;

        VideoDownloadStep(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        void handle(AdAssets assets) {
            // The next step is read when handle runs, so loadAssets must link the whole chain
            // before the first step runs.
            videoDownloader.load(videoUrl, fileStorage, new VideoDownloadListener(assets, next));
        }
    }

    class ImageDownloadStep extends ChainStep {
        private final String url;
        private final BitmapLoader imageDownloader;
        private final LoadError errorType;

        ImageDownloadStep(String url, @Nullable LoadListener listener, BitmapLoader imageDownloader, LoadError errorType) {
            this.url = url;
            VideoAdLoader.this.listener = listener;
            this.imageDownloader = imageDownloader;
            this.errorType = errorType;
        }

        @Override
        void handle(AdAssets assets) {
            // urlがnullの場合や処理済みの場合に処理をスキップする
            if (url == null || assets.getBitmapCache().get(url) != null) {
                if (next != null) {
                    next.handle(assets);
                }
                return;
            }
            // The bitmap is downloaded into the loader's cache, the same object as
            // assets.getBitmapCache(). A later step or a later load therefore finds it and skips
            // the download. Example: a VAST with no companion image passes a null url, so this
            // step goes straight to ListenerStep.
            imageDownloader.load(url, bitmapCache, new ImageDownloadCallback(assets, next, errorType));
        }
    }

    class VastParseStep extends ChainStep {
        @VisibleForTesting
        void loadAssets(String videoUrl, String imageUrl) {
            final ImageDownloadStep downloadSoundOff = new ImageDownloadStep(SOUND_OFF, listener, imageDownloader, LoadError.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR);
            final ImageDownloadStep downloadSoundOn = new ImageDownloadStep(SOUND_ON, listener, imageDownloader, LoadError.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR);
            final ImageDownloadStep downloadPlayView = new ImageDownloadStep(PLAY_VIDEO, listener, imageDownloader, LoadError.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR);
            final ImageDownloadStep downloadImage = new ImageDownloadStep(imageUrl, listener, imageDownloader, LoadError.ENDCARD_IMAGE_DOWNLOAD_ERROR);
            final VideoDownloadStep downloadVideo = new VideoDownloadStep(videoUrl);
            final ListenerStep callListener = new ListenerStep(listener);

            if(!adSource.getVideoAsset().isAutoPlay()) {
                this.setNext(downloadPlayView);
                downloadPlayView.setNext(downloadSoundOff);
            } else {
                this.setNext(downloadSoundOff);
            }

            downloadSoundOff.setNext(downloadSoundOn);
            downloadSoundOn.setNext(downloadVideo);
            downloadVideo.setNext(downloadImage);
            downloadImage.setNext(callListener);
        }

        @Override
        void handle(final AdAssets assets) {
            // The VAST listener is registered before parse starts, so the result is always
            // delivered to this step's assets.
            vastLoader.setListener(new VastParser.AdListener() {
                @Override
                public void onAdLoaded(VastAdData vastAd) {
                    if (cancelled) {
                        return;
                    }

                    final MediaFile mediaFile = vastAd.getPlayableVideoFile();
                    // A VAST with no playable file ends the load with
                    // NO_VIDEO_RESOURCE_URL_IN_VAST, and nothing is downloaded.
                    if (mediaFile == null) {
                        if (listener != null) {
                            listener.onLoadError(LoadError.NO_VIDEO_RESOURCE_URL_IN_VAST, null);
                        }
                        return;
                    }

                    assets.setVastAd(vastAd);
                    assets.setMediaFile(mediaFile);
                    String imageUrl = null;
                    // Only the first companion's static resource can supply the end card URL;
                    // otherwise the image step is skipped.
                    if (vastAd.getFirstCompanion() != null && vastAd.getFirstCompanion().staticResource != null) {
                        imageUrl = vastAd.getFirstCompanion().staticResource.uri;
                        assets.setImageUrl(imageUrl);
                    }
                    loadAssets(mediaFile.url, imageUrl);
                    // next is non-null here because loadAssets has just linked it.
                    VastParseStep.this.next.handle(assets);
                }

                @Override
                public void onAdFailed(@Nullable VastAdData vastAd, VastError vastError) {
                    if (cancelled) {
                        return;
                    }

                    assets.setVastAd(vastAd);
                    if (listener != null) {
                        // The error URLs from a partly parsed VAST are still passed on. With no
                        // VAST data, an empty list is sent instead.
                        listener.onVastError(vastError, vastAd != null ? vastAd.errorUrls : Collections.<String>emptyList());
                    }
                }
            });
            vastLoader.parse(adSource.getVideoAsset().getVastTag());
        }
    }

    /**
     * Moves the chain on after one image download. The cache passed to onLoaded is not read; the
     * bitmap is later read through AdAssets.
     */
    class ImageDownloadCallback implements BitmapLoader.Callback {
        private final AdAssets assets;
        private final ChainStep next;
        private final LoadError errorType;

        public ImageDownloadCallback(AdAssets assets, ChainStep next, LoadError errorType) {
            this.assets = assets;
            this.next = next;
            this.errorType = errorType;
        }

        @Override
        public void onLoaded(LruCache<String, Bitmap> bitmapLruCache) {
            if(cancelled) {
                return;
            }

            if (next != null) {
                next.handle(assets);
            }
        }

        @Override
        public void onError(Exception e) {
            if (listener != null) {
                listener.onLoadError(errorType, e);
            }
        }
    }

    class VideoDownloadListener implements VideoPreloader.DownloadCallback {
        private final AdAssets assets;
        private final ChainStep next;

        public VideoDownloadListener(AdAssets assets, ChainStep next) {
            this.assets = assets;
            this.next = next;
        }

        @Override
        public void onSuccess(String videoPath) {
            if(cancelled) {
                return;
            }

            assets.setVideoUrl(videoPath);
            if (next != null) {
                next.handle(assets);
            }
        }

        @Override
        public void onError(Exception e) {
            if (listener != null) {
                listener.onLoadError(LoadError.VIDEO_DOWNLOAD_ERROR, e);
            }
        }
    }
}
