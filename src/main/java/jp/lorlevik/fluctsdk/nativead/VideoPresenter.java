/*
 * Drives one VAST video native ad. It asks VideoAdLoader for the assets, builds the VideoAdView
 * once they arrive, and then turns player callbacks into analytics events and tracking URL hits.
 * Playback milestones pass through an ordered PlaybackState, so each milestone event fires at most
 * once per presenter. Two sources control visibility: a ViewabilityObserver, and a
 * screen-off/user-present receiver registered while the view is visible. Audio focus follows the
 * sound toggle, and release tears down the receiver, player, loader, cached end card bitmap and
 * cached video file.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.cache.CacheStore;
import jp.lorlevik.fluctsdk.log.DeviceInfo;
import jp.lorlevik.fluctsdk.log.NativeRequest;
import jp.lorlevik.fluctsdk.log.NativeRequest.NativeEvent;
import jp.lorlevik.fluctsdk.log.RequestCallback;
import jp.lorlevik.fluctsdk.media.BitmapLoader;
import jp.lorlevik.fluctsdk.media.TrackingSender;
import jp.lorlevik.fluctsdk.media.VideoPreloader;
import jp.lorlevik.fluctsdk.vast.VastAdData;
import jp.lorlevik.fluctsdk.vast.VastError;
import jp.lorlevik.fluctsdk.vast.VastParser;

/**
 * Relies on NativeAdManager for listener, eventSender, sendEvent, trackUrls, openUrl, buildContent
 * and getVisibilityRatio, which the methods below use freely.
 */
public class VideoPresenter extends NativeAdManager {

    protected final Context context;
    private final VideoAdResponse adConfig;
    private final VideoAdView videoAdView;
    private final TrackingSender trackingSender;

    private final LruCache<String, Bitmap> bitmapCache;
    /**
     * URL of the end card image taken from the loaded assets. release evicts this key from
     * bitmapCache. It stays null when the ad has no end card image.
     */
    @Nullable
    private String cacheKey;

    private final AudioManager audioManager;
    private final VideoAdLoader videoLoader;
    private final CacheRemoveTask cacheRemoveTask;
    private final DeviceInfo deviceInfo;

    /**
     * Null until onAssetsReady. getClickUrl, getVendorImpressionUrls, the click handlers and the
     * milestone callbacks all dereference it, so they assume the assets have loaded.
     */
    private VastAdData creative;

    /**
     * Created when the duration first becomes known or on user-present, and cleared and nulled on
     * screen off. While it is null, video clicks are ignored and becoming visible does not
     * autoplay.
     */
    @Nullable
    private ViewabilityObserver inviewChecker;
    private final ViewStateListener viewListener = new ViewStateListener();

    private final BroadcastReceiver screenReceiver;
    private final IntentFilter screenFilter;

    private final VideoLoadListener loadListener = new VideoLoadListener();
    /**
     * A single listener instance, so abandonAudioFocus gives up the same registration that
     * requestAudioFocus made.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    VideoPresenter.this.handleAudioFocusChange(focusChange);
                }
            };

    /**
     * The sound choice the user last made with the toggle, starting muted. Focus changes never
     * overwrite it, so resets and re-entering view restore this value onto the controls.
     */
    private VideoAdView.SoundState soundState = VideoAdView.SoundState.OFF;

    /**
     * Injectable constructor. The sound toggle is wired here, so every user change reaches
     * setSoundState from the start.
     */
    VideoPresenter(Context context,
                   VideoAdResponse adConfig,
                   VideoAdView adView,
                   TrackingSender trackingSender,
                   LruCache<String, Bitmap> bitmapCache,
                   RequestCallback requestCallback,
                   AudioManager audioManager,
                   VideoAdLoader videoLoader,
                   CacheRemoveTask cacheRemoveTask,
                   DeviceInfo deviceInfo) {
        super();
        this.context = context;
        this.adConfig = adConfig;

        this.videoAdView = adView;
        videoAdView.setSoundStateChangeListener(new VideoAdView.SoundStateListener() {
            @Override
            public void onSoundStateChanged(VideoAdView.SoundState state) {
                VideoPresenter.this.setSoundState(state);
            }
        });
        this.trackingSender = trackingSender;
        this.trackingSender.setListener(new TrackingResponseListener());
        this.bitmapCache = bitmapCache;
        // The RequestCallback is stored in the inherited eventSender field. The TrackingSender is
        // held separately in trackingSender.
        this.eventSender = requestCallback;

        this.audioManager = audioManager;
        this.videoLoader = videoLoader;
        this.cacheRemoveTask = cacheRemoveTask;
        this.deviceInfo = deviceInfo;

        // The receiver is only built here. It is registered when the view becomes visible and
        // unregistered when it is hidden or released.
        this.screenReceiver = createScreenReceiver();
        this.screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.screenFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    /**
     * Builds the default collaborators. The same cacheStore feeds both the loader and
     * CacheRemoveTask, so release removes the video file from the store the loader used.
     */
    public VideoPresenter(Context context, VideoAdResponse adConfig, CacheStore cacheStore,
                   LruCache<String, Bitmap> bitmapCache,
                   RequestCallback eventSender, DeviceInfo deviceInfo) {
        this(
                context,
                adConfig,
                new VideoAdView(context),
                new TrackingSender(),
                bitmapCache,
                eventSender,
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                new VideoAdLoader(
                        adConfig,
                        cacheStore,
                        bitmapCache,
                        new BitmapLoader(),
                        new VideoPreloader(),
                        new VastParser()
                ),
                new CacheRemoveTask(cacheStore),
                deviceInfo
        );
    }

    @VisibleForTesting
    BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen events are ignored while the ad view is not visible, and a null intent is
                // dropped.
                if (videoAdView.getVisibility() != View.VISIBLE || intent == null) {
                    return;
                }

                final String action = intent.getAction();
                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // isInteractive replaces isScreenOn from API 20 onward. A missing PowerManager
                // counts as screen off, so the pause branch can still run.
                final boolean isScreenOn;
                if (pm != null) {
                    isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                            ? pm.isInteractive() : pm.isScreenOn();
                } else {
                    isScreenOn = false;
                }
                // On screen off the video pauses, the controls reset and the observer is
                // discarded, so no viewability callbacks fire while the device is locked.
                if (Intent.ACTION_SCREEN_OFF.equals(action) && !isScreenOn) {
                    videoAdView.pauseVideo();
                    resetViewState();
                    if (inviewChecker != null) {
                        inviewChecker.clear();
                        inviewChecker = null;
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    if (inviewChecker != null) {
                        inviewChecker.clear();
                    }
                    createInviewChecker();
                    videoAdView.getVideoView().seekToCurrentTime();
                }
            }
        };
    }

    @Override
    public void setListener(NativeAdEventListener listener) {
        this.listener = listener;
        // The loader gets its listener only here, after this.listener is assigned, so load
        // callbacks always have a listener to notify.
        videoLoader.setListener(loadListener);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public TrackingSender getUrlTracker() {
        return trackingSender;
    }

    @Override
    public NativeAdResponse getAdData() {
        return adConfig;
    }

    @Override
    public LruCache<String, Bitmap> getImageCache() {
        return bitmapCache;
    }

    @Override
    public String getClickUrl() {
        // Reads from creative, so it is only usable after onAssetsReady.
        return creative.getClickThroughUrl();
    }

    @Override
    public void release() {
        super.release();
        // Unregistering throws IllegalArgumentException when the view never became visible, so
        // that case is swallowed.
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            // receiver not registered. Do nothing.
        }

        // The view is null-checked here because release may run before the player view exists.
        if (videoAdView.getVideoView() != null) {
            videoAdView.getVideoView().releaseMediaPlayer();
        }
        videoLoader.cancel();

        if (cacheKey != null) {
            bitmapCache.remove(cacheKey);
        }

        if (inviewChecker != null) {
            inviewChecker.clear();
        }

        // CacheRemoveTask is an AsyncTask, which can execute only once. A second release with a
        // playable file would throw IllegalStateException.
        if (creative != null && creative.getPlayableVideoFile() != null) {
            cacheRemoveTask.execute(creative.getPlayableVideoFile().url);
        }
    }

    @Override
    List<String> getVendorImpressionUrls() {
        return creative.impressionUrls;
    }

    /**
     * Every event is tagged VIDEO. The value from getUniversalAdId is attached as VAST id only
     * once the creative exists and the value is non-null.
     */
    @Override
    NativeRequest createEvent(NativeEvent eventType) {
        NativeRequest event = new NativeRequest(eventType)
                .setMediaType(NativeRequest.MediaType.VIDEO);
        if (creative != null && creative.getUniversalAdId() != null) {
            event.setVastId(creative.getUniversalAdId());
        }
        return event;
    }

    /**
     * Gives one URL from getCreativeViewUrl, or an empty list before the creative loads. For
     * vendor "afio" the list is rewritten with the current visibility ratio.
     */
    @Override
    List<String> getImpressionUrls() {
        List<String> impressionUrls;

        if (creative != null && creative.getCreativeViewUrl() != null) {
            impressionUrls = Collections.singletonList(creative.getCreativeViewUrl());
            if (adConfig.getVendorName().equals("afio")) {
                impressionUrls = ViewabilityUrls.withInviewRatio(
                        impressionUrls, getVisibilityRatio());
            }
        } else {
            impressionUrls = Collections.emptyList();
        }

        return impressionUrls;
    }

    /**
     * Clicks are also dropped while the observer is null, for example before the duration is known
     * or while the screen is off.
     */
    void handleVideoClick() {
        // clicks are ignored unless the view is tracked and not out of view
        if (inviewChecker == null ||
                inviewChecker.getViewPosition() == ViewabilityObserver.ViewPosition.OUTVIEW) {
            return;
        }

        // A visible play icon means the video is paused, so the tap resumes playback instead of
        // counting as an ad click.
        if (videoAdView.getVideoPlayImageView() != null &&
                videoAdView.getVideoPlayImageView().getVisibility() == View.VISIBLE) {
            // paused: resume playback
            videoAdView.playVideo();
            videoAdView.setPlayIconVisibility(View.INVISIBLE);
        } else {
            // A real click: send CLICK, hit the VAST click-tracking URLs, then try the
            // click-through URL. If it cannot be opened, CANNOT_OPEN_URL is logged with that URL.
            // The listener hears of the click in both cases.
            sendEvent(createEvent(NativeEvent.CLICK));
            trackUrls(creative.getClickTrackingUrls(), "video click");

            if (!openUrl(creative.getClickThroughUrl())) {
                sendEvent(createEvent(NativeEvent.CANNOT_OPEN_URL).withExtraInfo(creative.getClickThroughUrl()));
            }
            listener.onClicked();
        }
    }

    /**
     * Ignored when the creative has no companion. Both CLICK and ENDCARD_CLICK are sent, so end
     * card taps also count toward the general click total.
     */
    void handleEndcardClick() {
        if (creative.getFirstCompanion() == null) {
            return;
        }
        sendEvent(createEvent(NativeEvent.CLICK));
        sendEvent(createEvent(NativeEvent.ENDCARD_CLICK));
        trackUrls(creative.getFirstCompanion().companionClickTrackings, "endcard click");

        if (!openUrl(creative.getFirstCompanion().companionClickThrough)) {
            sendEvent(createEvent(NativeEvent.CANNOT_OPEN_URL)
                    .withExtraInfo(creative.getFirstCompanion().companionClickThrough));
        }
        listener.onClicked();
    }

    /**
     * Turning sound off always gives up focus and mutes the player. Turning it on raises the
     * player to full volume only if focus is granted. If focus is denied, soundState still records
     * the new choice but the player volume is left as it was.
     */
    void setSoundState(VideoAdView.SoundState newState) {
        soundState = newState;
        if (newState == VideoAdView.SoundState.OFF) {
            audioManager.abandonAudioFocus(audioFocusListener);
            videoAdView.getVideoView().setSoundState(VideoPlayerView.SoundState.OFF);
        } else {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                videoAdView.getVideoView().setSoundState(VideoPlayerView.SoundState.ON_FULL);
            }
        }
    }

    /**
     * Maps system focus changes onto both the toggle icon and the player volume, without touching
     * soundState. Example: a transient duck keeps the icon ON while the player plays at ON_DUCK;
     * any full or transient loss, and any unknown code, mutes both.
     */
    void handleAudioFocusChange(int focusChange) {
        VideoPlayerView.SoundState playerState;
        VideoAdView.SoundState adState;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                playerState = VideoPlayerView.SoundState.ON_FULL;
                adState = VideoAdView.SoundState.ON;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                playerState = VideoPlayerView.SoundState.ON_DUCK;
                adState = VideoAdView.SoundState.ON;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
            default:
                playerState = VideoPlayerView.SoundState.OFF;
                adState = VideoAdView.SoundState.OFF;
        }

        videoAdView.setSoundControlVisibility(adState);
        videoAdView.getVideoView().setSoundState(playerState);
    }

    class VideoLoadListener implements VideoAdLoader.LoadListener {
        @Override
        public void onAssetsReady(VideoAdLoader.AdAssets assets) {
            // Stored first, because createEvent and every later tracker read creative. As a
            // result, ASSET_READY already carries the VAST id.
            creative = assets.getVastAd();

            sendEvent(createEvent(NativeEvent.ASSET_READY));

            VideoPlayerView.VideoResources resources = new VideoPlayerView.VideoResources(
                    assets.getVastAd(),
                    assets.getVideoUrl(),
                    assets.getMediaFile());
            videoAdView.init(resources, new VideoEventListener());
            videoAdView.addSoundOnIcon(assets.getSoundOnIcon());
            videoAdView.addSoundOffIcon(assets.getSoundOffIcon());

            // Only an image that actually loaded becomes the end card. Its URL is remembered so
            // that release evicts it from the bitmap cache.
            if (assets.getImage() != null) {
                videoAdView.addEndcardImage(assets.getImage());
                cacheKey = assets.getImageUrl();
            }
            // With autoplay off, a play icon is added so the user can start playback by tapping.
            if (!adConfig.getVideoAsset().isAutoPlay()) {
                videoAdView.addPlayIcon(assets.getPlayIcon());
            }

            videoAdView.getVideoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVideoClick();
                }
            });
            // The end card click handler is attached only if the view created an end card image
            // view.
            if (videoAdView.getEndcardImageView() != null) {
                videoAdView.getEndcardImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleEndcardClick();
                    }
                });
            }

            // The listener is notified only after the view is fully wired with resources, icons
            // and click handlers.
            listener.onLoaded(buildContent().setAdView(videoAdView).build());
        }

        @Override
        public void onLoadError(VideoAdLoader.LoadError e, @Nullable Exception exception) {
            NativeEvent event = null;
            switch (e) {
                // Both a missing video URL in the VAST and a failed video download report
                // VIDEO_LOAD_FAILED. Whatever the cause, the listener gets LOAD_FAILED with the
                // download-failed message.
                case NO_VIDEO_RESOURCE_URL_IN_VAST:
                    event = NativeEvent.VIDEO_LOAD_FAILED;
                    break;
                case VIDEO_PLAYER_ICON_DOWNLOAD_ERROR:
                    event = NativeEvent.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                case ENDCARD_IMAGE_DOWNLOAD_ERROR:
                    event = NativeEvent.ENDCARD_IMAGE_LOAD_FAILED;
                    break;
                case VIDEO_DOWNLOAD_ERROR:
                    event = NativeEvent.VIDEO_LOAD_FAILED;
                    break;
                default:
                    break;
            }
            // A null exception gives an empty stack trace string.
            sendEvent(createEvent(event).
                    withErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .withStackTrace(Log.getStackTraceString(exception)));
            listener.onError(new LorlevikAdError(LorlevikErrorCode.LOAD_FAILED,
                    ErrorMessage.DOWNLOAD_FAILED.getMessage()));

        }

        /**
         * error may be null, and then no VAST error code is attached. Error URLs are fired with
         * the error and deviceInfo, and the listener sees WRONG_CONFIGURATION.
         */
        @Override
        public void onVastError(@Nullable VastError error, @NonNull List<String> errorUrls) {
            String errorCode = null;
            if (error != null) {
                errorCode = String.valueOf(error.errorCode);
            }
            sendEvent(createEvent(NativeEvent.VAST_PARSE_ERROR)
                    .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setVastErrorCode(errorCode));

            getUrlTracker().trackUrls(error, errorUrls, deviceInfo);
            listener.onError(new LorlevikAdError(LorlevikErrorCode.WRONG_CONFIGURATION,
                    ErrorMessage.INTERNAL_ERROR.getMessage()));
        }
    }

    class VideoEventListener implements VideoAdView.EndcardListener {
        @Override
        public void onDurationReady(int duration) {
            // The observer may already exist from a user-present event, in which case it is kept.
            if (inviewChecker == null) {
                createInviewChecker();
            }

            listener.onMainImageLoaded();

            // The ordinal comparison makes each milestone one-shot and never moves the state
            // backwards. Example: with the state at REACHED_MIDPOINT (ordinal 4), a repeated
            // onStart checks 4 < 2, which is false, and sends nothing.
            if (playbackState.ordinal() < PlaybackState.READY.ordinal()) {
                sendEvent(createEvent(NativeEvent.VIDEO_READY));

                playbackState = PlaybackState.READY;
            }
        }

        @Override
        public void onSkipAvailable() {
        }

        @Override
        public void onStart() {
            // If a later milestone was already reached, this start is skipped, because the state
            // only moves forward.
            if (playbackState.ordinal() < PlaybackState.STARTED.ordinal()) {
                sendEvent(createEvent(NativeEvent.VIDEO_START));

                List<String> urls = creative.getTrackingUrls("start");
                // For vendor afio, the tracking URLs are rewritten with the current visibility
                // ratio. Each milestone below applies the same rewrite.
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }

                trackUrls(urls, "video start");

                playbackState = PlaybackState.STARTED;
            }
        }

        @Override
        public void onProgressUpdate(int currentProgress) {
        }

        @Override
        public void onProgressTrackingFired(List<String> trackingUrls) {
            // Only the first batch of progress-offset URLs is sent. progressOffsetSent is tracked
            // separately from playbackState.
            if (!progressOffsetSent) {
                List<String> urls = trackingUrls;
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }
                trackUrls(urls, "video progress offset");

                progressOffsetSent = true;
            }
        }

        @Override
        public void onFirstQuartile() {
            if (playbackState.ordinal() < PlaybackState.REACHED_FIRST_QUARTILE.ordinal()) {
                sendEvent(createEvent(NativeEvent.VIDEO_FIRST_QUARTILE));
                List<String> urls = creative.getTrackingUrls("firstQuartile");
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }
                trackUrls(urls, "video first quartile");

                playbackState = PlaybackState.REACHED_FIRST_QUARTILE;
            }
        }

        @Override
        public void onMidpoint() {
            if (playbackState.ordinal() < PlaybackState.REACHED_MIDPOINT.ordinal()) {
                sendEvent(createEvent(NativeEvent.VIDEO_MIDPOINT));

                List<String> urls = creative.getTrackingUrls("midpoint");
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }
                trackUrls(urls, "video midpoint");

                playbackState = PlaybackState.REACHED_MIDPOINT;
            }
        }

        @Override
        public void onThirdQuartile() {
            if (playbackState.ordinal() < PlaybackState.REACHED_THIRD_QUARTILE.ordinal()) {
                sendEvent(createEvent(NativeEvent.VIDEO_THIRD_QUARTILE));

                List<String> urls = creative.getTrackingUrls("thirdQuartile");
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }
                trackUrls(urls, "video third quartile");

                playbackState = PlaybackState.REACHED_THIRD_QUARTILE;
            }
        }

        @Override
        public void onComplete() {
            if (playbackState.ordinal() < PlaybackState.REACHED_COMPLETE.ordinal()) {
                sendEvent(createEvent(NativeEvent.VIDEO_COMPLETE));
                // Focus is given up as soon as the video completes, before its tracking URLs are
                // sent.
                audioManager.abandonAudioFocus(audioFocusListener);

                List<String> urls = creative.getTrackingUrls("complete");
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }
                trackUrls(urls, "video complete");

                playbackState = PlaybackState.REACHED_COMPLETE;
            }
        }

        @Override
        public void onPlaybackEnded() {
            // endcardShown tells the next resetViewState to stop the video and clear the flag. The
            // sound icons are hidden once playback ends.
            endcardShown = true;
            videoAdView.setSoundOnIconVisibility(View.INVISIBLE);
            videoAdView.setSoundOffIconVisibility(View.INVISIBLE);

            // The end card is shown only if the view has one. Ads without one just hide the sound
            // icons.
            if (videoAdView.hasEndcard()) {
                videoAdView.setEndcardVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPlayerError(@NonNull VastError error, @NonNull List<String> errorUrls) {
            // loadFailed limits FAILED_PLAY to one event per presenter. The error URLs, the focus
            // release and the listener's onLoadError still run on every player error.
            if (!loadFailed) {
                sendEvent(createEvent(NativeEvent.FAILED_PLAY)
                        .withErrorCode(LorlevikErrorCode.VIDEO_PLAY_FAILED)
                        .setVastErrorCode(String.valueOf(error.errorCode)));
                loadFailed = true;
            }
            getUrlTracker().trackUrls(error, errorUrls, deviceInfo);
            audioManager.abandonAudioFocus(audioFocusListener);
            listener.onLoadError(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void onInitializationError(Exception exception) {
            sendEvent(createEvent(NativeEvent.FAILED_VIDEO_READY)
                    .withErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .withStackTrace(Log.getStackTraceString(exception)));
            listener.onLoadError(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void onSurfaceDestroyed(int position) {
            // The player position is saved so that playback can seek back to it later. The view is
            // then put into its paused look, with the end card hidden, the play icon shown and the
            // sound controls restored.
            videoAdView.getVideoView().setCurrentTime(position);

            videoAdView.setEndcardVisibility(View.INVISIBLE);
            videoAdView.setPlayIconVisibility(View.VISIBLE);
            videoAdView.setSoundControlVisibility(soundState);
        }

        @Override
        public void onEndcardShown() {
            // SHOW_ENDCARD is the last state, so ENDCARD_VISIBLE and the creativeView URLs go out
            // at most once, whatever milestone was reached before.
            if (playbackState.ordinal() < PlaybackState.SHOW_ENDCARD.ordinal()) {
                sendEvent(createEvent(NativeEvent.ENDCARD_VISIBLE));

                List<String> urls = creative.getTrackingUrls("creativeView");
                if (adConfig.getVendorName().equals("afio")) {
                    urls = ViewabilityUrls.withInviewRatio(urls, getVisibilityRatio());
                }

                trackUrls(urls, "endcard visible");

                playbackState = PlaybackState.SHOW_ENDCARD;
            }
        }

        @Override
        public void onDetached() {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            if (visibility == View.VISIBLE) {
                // The screen receiver is registered only while the view is visible.
                context.registerReceiver(screenReceiver, screenFilter);
                // Autoplay starts here only if the observer already reports INVIEW. Otherwise
                // ViewStateListener starts playback when the view moves into view.
                if (adConfig.getVideoAsset().isAutoPlay() &&
                        inviewChecker != null &&
                        inviewChecker.getViewPosition() == ViewabilityObserver.ViewPosition.INVIEW) {
                    videoAdView.playVideo();
                }
            } else {
                // Hiding the view pauses playback, resets the controls and unregisters the
                // receiver. The catch covers a hide that had no earlier register.
                videoAdView.pauseVideo();
                resetViewState();

                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver not registered. Do nothing.
                }
            }
        }
    }

    @VisibleForTesting
    protected void resetViewState() {
        // don't override the setting of isAutoPlay()
        if (!adConfig.getVideoAsset().isAutoPlay()) {
            videoAdView.setPlayIconVisibility(View.VISIBLE);
        }
        if (videoAdView.getEndcardVisible()) {
            videoAdView.setEndcardVisibility(View.INVISIBLE);
        }
        // If the end card was shown, the video is stopped and the flag is cleared, so this happens
        // once per end card.
        if (endcardShown) {
            videoAdView.stopVideo();
            endcardShown = false;
        }

        // The sound controls return to the user's last choice, undoing any focus-driven icon
        // change.
        videoAdView.setSoundControlVisibility(soundState);
    }

    /**
     * The in-view and out-view ratio thresholds come from the video asset config. The field is
     * overwritten without clearing any previous observer; the user-present path clears the old one
     * first.
     */
    private void createInviewChecker() {
        final ViewabilityObserver.RatioThresholds thresholds =
                new ViewabilityObserver.RatioThresholds(
                        adConfig.getVideoAsset().getInviewRatio(),
                        adConfig.getVideoAsset().getOutviewRatio());
        inviewChecker = new ViewabilityObserver(videoAdView, thresholds, viewListener);
    }

    class ViewStateListener implements ViewabilityObserver.StateListener {
        @Override
        public void onViewPositionChanged(ViewabilityObserver.ViewPosition viewPosition) {
            // Coming into view restores the sound controls and autoplays if configured. Any other
            // position pauses playback.
            if (viewPosition == ViewabilityObserver.ViewPosition.INVIEW) {
                videoAdView.setSoundControlVisibility(soundState);

                if (adConfig.getVideoAsset().isAutoPlay()) {
                    videoAdView.playVideo();
                }
            } else {
                // The play icon stays hidden while the end card is up, so it does not overlay the
                // end card.
                videoAdView.setPlayIconVisibility(videoAdView.getEndcardVisible() ? View.INVISIBLE : View.VISIBLE);
                videoAdView.pauseVideo();
            }
        }
    }

    private enum PlaybackState {
        NOT_READY,
        READY,
        STARTED,
        REACHED_FIRST_QUARTILE,
        REACHED_MIDPOINT,
        REACHED_THIRD_QUARTILE,
        REACHED_COMPLETE,
        SHOW_ENDCARD
    }

    /**
     * Shared by every playback callback. It starts at NOT_READY and only ever moves forward.
     */
    private PlaybackState playbackState = PlaybackState.NOT_READY;
    private boolean progressOffsetSent = false;
    private boolean endcardShown = false;
    /**
     * Set by the first player error and never reset.
     */
    private boolean loadFailed = false;

    /**
     * An AsyncTask instance can run only once. params[0] is the cached video URL that release
     * passes in.
     */
    static class CacheRemoveTask extends AsyncTask<String, Void, Void> {

        private final CacheStore cacheStore;

        public CacheRemoveTask(CacheStore cacheStore) {
            this.cacheStore = cacheStore;
        }

        @Override
        protected Void doInBackground(String... params) {
            cacheStore.remove(params[0]);
            return null;
        }
    }

}
