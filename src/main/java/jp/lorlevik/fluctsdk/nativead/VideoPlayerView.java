/*
 * Plays one video ad on a TextureView through a MediaPlayer and reports playback to a
 * PlayerCallback. A caller sets the listener and the resource or data source, then calls init; the
 * surface callback creates the player and prepares it, and play starts it and a 100 ms progress
 * ticker. The ticker, the prepared, completion and error listeners share the player state, current
 * time, duration and the quartile and progress-tracking lists. Each of them reports to the
 * listener by posting to one handler, which defaults to the main looper. When the surface is
 * destroyed the position is saved, and a new surface rebinds the existing player and seeks back to
 * it.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.vast.VastAdData;
import jp.lorlevik.fluctsdk.vast.VastError;
import jp.lorlevik.fluctsdk.internal.vast.model.MediaFile;
import jp.lorlevik.fluctsdk.internal.vast.model.ProgressTracking;

public class VideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String LOG_TAG = VideoPlayerView.class.getSimpleName();

    /**
     * Every listener notification and every progress tick runs through this handler; the
     * one-argument constructor passes a handler on the main looper.
     */
    private final Handler handler;
    /**
     * Used only by play to retry while no surface is available; the no-argument Handler binds to
     * the looper of the thread that builds the view.
     */
    private final Handler retryHandler = new Handler();

    /**
     * Sources checked in order by initMediaPlayer: file descriptor, then asset descriptor, then
     * path; the first non-null one wins.
     */
    private FileDescriptor fileDescriptor;
    private AssetFileDescriptor assetFileDescriptor;
    private String dataSourcePath;

    private VastAdData videoResource;
    /**
     * Width and height from the VAST media file, used only by onMeasure to keep the video's aspect
     * ratio; they stay 0 until setResource.
     */
    private int videoWidth;
    private int videoHeight;
    @Nullable
    private MediaPlayer mediaPlayer;

    private Surface surface;

    private PlayerCallback listener;

    /**
     * Pending quartile thresholds in milliseconds, in ascending order; the ticker removes the head
     * as each is reached, so its size tells which event is next.
     */
    private List<Double> quartiles;
    /**
     * Pending "progress" tracking events; each is removed once fired, so every URL is reported at
     * most once.
     */
    private List<ProgressTracking> progressTrackings;
    private PlayerState state = PlayerState.IDLE;

    /**
     * Both stay at Long.MIN_VALUE unless set, and then initMediaPlayer uses the whole file
     * descriptor instead of a slice.
     */
    private long dataOffset = Long.MIN_VALUE;
    private long dataLength = Long.MIN_VALUE;

    private SoundState soundState = SoundState.OFF;
    /**
     * Number of finished runs, used to add whole durations to totalTime.
     */
    private int completionCount;
    /**
     * Integer.MIN_VALUE until the first onPrepared, which reads the duration once and builds the
     * quartiles only then.
     */
    private int duration = Integer.MIN_VALUE;
    /**
     * Last known position in milliseconds; Integer.MIN_VALUE means no position yet, so onPrepared
     * seeks to 0 rather than to it.
     */
    private int currentTime = Integer.MIN_VALUE;
    /**
     * Time watched over all runs: finished runs times duration plus the current position.
     */
    private int totalTime;
    /**
     * Ensures onSkipAvailable is posted only once per view.
     */
    private boolean skipNotified = false;

    /**
     * Immutable bundle handed to setResource: the VAST data, the media URL and the frame size.
     */
    static class VideoResources {
        private final VastAdData mediaResource;
        private final String url;
        private final int width;
        private final int height;

        VideoResources(VastAdData resource, String videoUrl, MediaFile mediaFile) {
            this.mediaResource = resource;
            this.url = videoUrl;
            // A media file without width or height yields 0 for that side.
            this.width = mediaFile.width != null ? mediaFile.width.intValue() : 0;
            this.height = mediaFile.height != null ? mediaFile.height.intValue() : 0;
        }
    }

    /**
     * Progress ticker: reads the position every 100 ms while playing, updates the times and posts
     * progress, skip, tracking and quartile events; play starts it, while pause, completion and
     * errors remove it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.PLAYBACK_COMPLETED) {
                LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] video has already been ended");
                return;
            }

            // MediaPlayerがreleaseされている場合は何もしない
            if (mediaPlayer == null) {
                LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] MediaPlayer has been terminated");
                return;
            }

            // Reading the player position is why the ticker stops first when the player has been
            // released.
            int time = mediaPlayer.getCurrentPosition();
            currentTime = time;
            // Example: duration 15000, one completed run and position 3000 give totalTime 18000.
            totalTime = completionCount * duration + time;
            // The next tick is queued before the listener check, so positions keep updating even
            // with no listener.
            handler.postDelayed(progressRunnable, 100);

            if (listener == null) {
                LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] return, because videoVideoCallback is not set");
                return;
            }
            // Skippableの通知
            if (videoResource != null && !skipNotified &&
                    videoResource.isSkippable() && videoResource.getSkipOffset() < time) {

                // Fires on the first tick whose position exceeds the skip offset; the flag set
                // below prevents a repeat.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSkipAvailable();
                    }
                });
                skipNotified = true;
            }

            // The posted runnable reads currentTime when it runs, so it may report a newer
            // position than this tick saw.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressUpdate(currentTime);
                }
            });

            // Empty once the 100% threshold has been removed or completion has cleared the list;
            // progress trackings are then not checked by this path either.
            if (quartiles.isEmpty()) {
                LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] mQuartiles have already been notified");
                return;
            }
            // Tracking URLs are checked on every tick before the quartile test, which may return
            // early.
            notifyProgressTrackings(time);
            // Only the head threshold is tested, so at most one quartile event fires per tick even
            // after a jump past several.
            final double peek = quartiles.get(0);
            // The test is strict: a threshold of 0 fires start only once the position is above 0,
            // not at exactly 0.
            if (peek >= time) {
                return;
            }
            // List size maps to the event: 5 is start, 4 first quartile, 3 midpoint, 2 third
            // quartile, 1 complete. Example: duration 20000, list [0, 5000, 10000, 15000, 20000];
            // once start has removed 0, a tick at 5100 sees peek 5000 and size 4 and posts
            // onFirstQuartile.
            switch (quartiles.size()) {
                case 5: {
                    LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] start");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart();
                        }
                    });
                    break;
                }
                case 4: {
                    LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] reached 25%");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFirstQuartile();
                        }
                    });
                    break;
                }
                case 3: {
                    LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] reached 50%");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMidpoint();
                        }
                    });
                    break;
                }
                case 2: {
                    LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] reached 75%");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onThirdQuartile();
                        }
                    });
                    break;
                }
                case 1: {
                    LorlevikInternalLog.v(LOG_TAG, "[ProgressRunnable] reached 100%");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                    break;
                }
            }
            // Removes by value (a Double), which drops the head just tested and moves the next
            // threshold to the front.
            quartiles.remove(peek);
        }
    };

    /**
     * Attached in onPrepared, so the quartile list already exists here.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            LorlevikInternalLog.v(LOG_TAG, "[OnCompletionListener] MediaPlayer completed");
            state = PlayerState.PLAYBACK_COMPLETED;
            // Stops the ticker so it cannot fire quartile events after the end.
            handler.removeCallbacks(progressRunnable);

            // videoに終了を通知する
            if (!quartiles.isEmpty()) {
                LorlevikInternalLog.v(LOG_TAG, "[OnCompletionListener] reached 100%");
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                    // Clearing only when a listener exists leaves the thresholds in place for a
                    // later run if none was set.
                    quartiles.clear();
                }
            }

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlaybackEnded();
                    }
                });
            }

            // Counted after notifying; currentTime is pinned to the duration so reads after the
            // end report the full length.
            completionCount++;
            currentTime = duration;
            totalTime = duration * completionCount;
        }
    };

    /**
     * Only logs player info codes; nothing else reacts to them.
     */
    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            final String whatInfo;
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    whatInfo = "bad interleaving";
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    whatInfo = "not seekable";
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    whatInfo = "metadata update";
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    whatInfo = "video rendering start";
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    whatInfo = "buffering start";
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    whatInfo = "buffering end";
                    break;
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    whatInfo = "unknown";
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    whatInfo = "video track lagging";
                    break;
                case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    whatInfo = "unsupported subtitle";
                    break;
                case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    whatInfo = "subtitle timed out";
                    break;
                case 703:
                    whatInfo = "network bandwidth";
                    break;
                default:
                    whatInfo = "unknown info type";
                    break;
            }
            LorlevikInternalLog.v(
                    LOG_TAG,
                    String.format(
                            Locale.getDefault(),
                            "[OnInfoListener] received info from MediaPlayer (%s, %d)", whatInfo, extra
                    )
            );
            // Returning false means the info was not handled here.
            return false;
        }
    };

    /**
     * Runs after prepareAsync finishes; it does not start playback, and the caller must call play
     * once the state is PREPARED.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            LorlevikInternalLog.v(LOG_TAG, "[OnPreparedListener] MediaPlayer prepared");
            state = PlayerState.PREPARED;
            // A later prepare keeps the first duration and the quartiles already consumed, so
            // events already fired are not fired again.
            if (duration == Integer.MIN_VALUE) {
                duration = mp.getDuration();
                // 時間に応じた処理
                quartiles = new CopyOnWriteArrayList<>();
                quartiles.add(0.0D);
                quartiles.add(duration * 0.25);
                quartiles.add(duration * 0.50);
                quartiles.add(duration * 0.75);
                quartiles.add((double) duration);
            }
            // Re-read from the VAST data on each prepare, which restores the full "progress" list.
            progressTrackings = videoResource.getProgressTrackings("progress");
            mp.setOnCompletionListener(completionListener);

            // Resumes a position saved earlier, for example by onSurfaceTextureDestroyed, or
            // starts from 0 when none is known.
            if (currentTime != Integer.MIN_VALUE) {
                mp.seekTo(currentTime);
            } else {
                mp.seekTo(0);
            }

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDurationReady(duration);
                    }
                });
            }
        }
    };

    /**
     * Moves to ERROR, stops the ticker and maps the error codes to a VAST error code before
     * notifying.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            state = PlayerState.ERROR;
            handler.removeCallbacks(progressRunnable);

            String whatInfo;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    whatInfo = "server died";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    whatInfo = "unknown";
                    break;
                default:
                    whatInfo = what + "";
                    break;
            }

            String extraInfo;
            // The extra code picks the VAST code: timeout, display problem for io, malformed or
            // non-progressive media, no supported file for unsupported, and a general linear error
            // for anything else.
            VastError.VastErrorCode errorCode;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    extraInfo = "timed out";
                    errorCode = VastError.VastErrorCode.VAST_ERROR_TIMEOUT_OF_MEDIA_FILE_URI;
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    extraInfo = "io";
                    errorCode = VastError.VastErrorCode.VAST_ERROR_PROBLEM_DISPLAYING_MEDIA_FILE;
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    extraInfo = "malformed";
                    errorCode = VastError.VastErrorCode.VAST_ERROR_PROBLEM_DISPLAYING_MEDIA_FILE;
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    extraInfo = "not valid for progressive playback";
                    errorCode = VastError.VastErrorCode.VAST_ERROR_PROBLEM_DISPLAYING_MEDIA_FILE;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    extraInfo = "unsupported";
                    errorCode = VastError.VastErrorCode.VAST_ERROR_FAILED_TO_FIND_SUPPORTED_MEDIA_FILE;
                    break;
                default:
                    extraInfo = extra + "";
                    errorCode = VastError.VastErrorCode.VAST_ERROR_GENERAL_LINEAR_ERROR;
                    break;
            }

            String logMessage = String.format(
                    Locale.getDefault(),
                    "[OnErrorListener] MediaPlayer ERROR occurred (%s, %s)", whatInfo, extraInfo
            );
            LorlevikInternalLog.e(LOG_TAG, logMessage);

            if (listener != null) {
                final VastError error = new VastError(errorCode, logMessage);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlayerError(error, videoResource.errorUrls);
                    }
                });
                // With a listener the error is reported as handled.
                return true;
            }

            // Returning false lets MediaPlayer go on to call the completion listener, if one has
            // been set.
            return false;
        }
    };

    /**
     * Posts callbacks and ticks to the main thread.
     */
    public VideoPlayerView(Context context) {
        this(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Lets callers choose the thread for callbacks and ticks.
     */
    public VideoPlayerView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    /**
     * MediaPlayerをリリースする
     */
    void releaseMediaPlayer() {
        // Sets END only when a player existed; play, pause and the seek methods then log and skip.
        LorlevikInternalLog.d(LOG_TAG, "releaseMediaPlayer");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            state = PlayerState.END;
        }
    }

    @VisibleForTesting
    List<ProgressTracking> getProgressTrackings() {
        return progressTrackings;
    }

    @VisibleForTesting
    void setProgressTrackings(List<ProgressTracking> progressTrackings) {
        this.progressTrackings = progressTrackings;
    }

    /**
     * Collects every pending tracking whose offset the position has reached, removes it and posts
     * all URLs in one callback. Example: offsets 5000 and 10000 at time 5100 post only the first
     * URL and keep the second for later.
     */
    @VisibleForTesting
    void notifyProgressTrackings(int time) {
        if (progressTrackings == null || progressTrackings.isEmpty()) return;

        final List<String> urls = new ArrayList<>();
        for (Iterator<ProgressTracking> it = progressTrackings.iterator(); it.hasNext(); ) {
            ProgressTracking tracking = it.next();
            // Inclusive test, unlike the strict quartile test.
            if (time >= tracking.offset) {
                urls.add(tracking.url);
                it.remove();
            }
        }
        if (!urls.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressTrackingFired(urls);
                }
            });
        }
    }

    //----------------------------------------------------------------------------
    // public methods
    //----------------------------------------------------------------------------

    public void setListener(PlayerCallback videoCallback) {
        this.listener = videoCallback;
    }

    /**
     * Also sets the path source, which initMediaPlayer uses only when no descriptor was set.
     */
    public void setResource(VideoResources videoResources) {
        videoResource = videoResources.mediaResource;
        dataSourcePath = videoResources.url;
        videoWidth = videoResources.width;
        videoHeight = videoResources.height;
    }

    /**
     * Takes priority over the asset descriptor and the path.
     */
    public void setDataSource(FileDescriptor fd) {
        fileDescriptor = fd;
    }

    public void setDataSource(AssetFileDescriptor fd) {
        assetFileDescriptor = fd;
    }

    public void setDataSource(String path) {
        dataSourcePath = path;
    }

    /**
     * playerを初期化します。
     * SurfaceTextureListenerを設定し、surfaceが利用可能になると
     * onSurfaceTextureAvailable()が呼び出されます。
     * <p>
     * IDLEの状態からのみ呼び出し可能です。
     * 不正なタイミングではログを出して失敗します。
     */
    public void init() {
        // Only IDLE may init; a failed setup returns to IDLE, so init can be tried again.
        if (state != PlayerState.IDLE) {
            String message = String.format(
                    Locale.getDefault(),
                    "init is not permitted, current mState is %s", state
            );
            LorlevikInternalLog.w(LOG_TAG, message);
            return;
        }

        // Player creation happens in onSurfaceTextureAvailable once this listener is registered.
        setSurfaceTextureListener(this);
    }

    /**
     * videoを再生を開始します。
     * MediaPlayerが準備できていないと失敗します。
     * Prepared以降の状態から呼び出し可能です。
     * 不正なタイミングではログを出して失敗します。
     */
    public void play() {
        LorlevikInternalLog.d(LOG_TAG, "play");
        // Allowed from PREPARED onward; IDLE, INITIALIZED, PREPARING, END and ERROR are refused.
        if (!(state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.STOPPED
                || state == PlayerState.PLAYBACK_COMPLETED
                || state == PlayerState.PAUSED)) {

            String message = String.format(
                    Locale.getDefault(),
                    "play is not permitted, current mState is %s", state
            );
            LorlevikInternalLog.w(LOG_TAG, message);
            return;
        }
        // Retries every 200 ms until the TextureView has a surface, and the state check is
        // repeated on each retry.
        if (!isAvailable()) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LorlevikInternalLog.w(LOG_TAG, "media player couldn't start surface is not available");
                    play();
                }
            }, 200);
            return;
        }

        if (mediaPlayer == null) {
            LorlevikInternalLog.w(LOG_TAG, "skip play. media player has already been released");
            return;
        }

        mediaPlayer.start();
        // The first progress tick is started together with playback, and pause and completion
        // remove it. A tick already queued by an earlier play is dropped, so one ticker runs.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 100);
        state = PlayerState.STARTED;
    }

    /**
     * videoを一時停止します。
     * Started状態からのみ呼び出し可能です。
     * 不正なタイミングではログを出して失敗します。
     */
    public void pause() {
        LorlevikInternalLog.d(LOG_TAG, "pause");
        // Only a STARTED player can be paused.
        if (state != PlayerState.STARTED) {
            String message = String.format(
                    Locale.getDefault(),
                    "pause is not permitted, current mState is %s", state
            );
            LorlevikInternalLog.w(LOG_TAG, message);
            return;
        }
        if (mediaPlayer == null) {
            LorlevikInternalLog.w(LOG_TAG, "skip pause. media player has already been released");
            return;
        }

        mediaPlayer.pause();
        handler.removeCallbacks(progressRunnable);
        state = PlayerState.PAUSED;
    }

    public void resetPosition() {
        // Needs a surface as well as a player; otherwise currentTime is left unchanged.
        if (!isAvailable()) {
            LorlevikInternalLog.d(LOG_TAG, "skip resetPosition. No surface");
            return;
        }
        if (mediaPlayer == null) {
            LorlevikInternalLog.w(LOG_TAG, "skip resetPosition. media player has already been released");
            return;
        }

        LorlevikInternalLog.d(LOG_TAG, "resetPosition");
        mediaPlayer.seekTo(0);
        currentTime = 0;
    }

    /**
     * Used when a new surface is attached to the existing player, to return to the saved position.
     */
    public void seekToCurrentTime() {
        if (mediaPlayer == null) {
            LorlevikInternalLog.w(LOG_TAG, "skip seekToCurrentTime. media player has already been released");
            return;
        }

        LorlevikInternalLog.d(LOG_TAG, "seekToCurrentTime");
        mediaPlayer.seekTo(currentTime);
    }

    /**
     * May be Integer.MIN_VALUE before any position is known.
     */
    public int getCurrentTime() {
        return currentTime;
    }

    void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Keeps growing across runs, unlike currentTime, which restarts with each run.
     */
    public int getTotalTime() {
        return totalTime;
    }

    public boolean isPlaybackCompleted() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * Volume levels applied to both channels; OFF mutes the player.
     */
    public enum SoundState {
        OFF(0.0f),
        /**
         * 音量を抑えた設定
         */
        ON_DUCK(0.3f),
        /**
         * 最大音量の設定
         */
        ON_FULL(1.0f),;

        final float volume;

        SoundState(float volume) {
            this.volume = volume;
        }

        float getVolume() {
            return volume;
        }
    }

    public void setSoundState(SoundState sound) {
        LorlevikInternalLog.d(LOG_TAG, "setSoundState");
        // The state is recorded even when no player exists yet; initMediaPlayer applies the last
        // stored value to the player it creates.
        this.soundState = sound;
        if (mediaPlayer == null) {
            LorlevikInternalLog.w(LOG_TAG, "skip setVolume. media player has already been released");
            return;
        }

        // Applied at once to the current player.
        mediaPlayer.setVolume(sound.getVolume(), sound.getVolume());
    }
    //----------------------------------------------------------------------------
    // inner classes
    //----------------------------------------------------------------------------

    private enum PlayerState {
        /**
         * 生成完了直後
         */
        IDLE,
        /**
         * 初期化完了直後
         */
        INITIALIZED,
        PREPARING,
        /**
         * 再生可能状態
         */
        PREPARED,
        STARTED,
        STOPPED,
        PAUSED,
        /**
         * 再生終了後
         */
        PLAYBACK_COMPLETED,
        END,
        ERROR,
    }

    /**
     * Releases only this view's Surface wrapper, not the player.
     */
    private void releaseSurface() {
        LorlevikInternalLog.d(LOG_TAG, "terminate");
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * With an existing player, binds it to the new surface and seeks back; otherwise builds a
     * player, sets the source, audio, volume and listeners, and starts async prepare. State goes
     * INITIALIZED then PREPARING, and onPrepared later moves it on.
     */
    private void initMediaPlayer(SurfaceTexture surfaceTexture)
            throws IOException, PlayerException {
        LorlevikInternalLog.d(LOG_TAG, "initMediaPlayer");
        surface = new Surface(surfaceTexture);

        // A surface recreated after a destroy reuses the player and its decoded state.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
            seekToCurrentTime();
        } else {
            // 新しく生成した場合
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();

            // Takes a slice of the descriptor only when both offset and length have been set.
            if (fileDescriptor != null && dataOffset != Long.MIN_VALUE && dataLength != Long
                    .MIN_VALUE) {
                mediaPlayer.setDataSource(fileDescriptor, dataOffset, dataLength);
            } else if (fileDescriptor != null) {
                mediaPlayer.setDataSource(fileDescriptor);
            } else if (assetFileDescriptor != null && Build.VERSION.SDK_INT > Build.VERSION_CODES
                    .M) {
                // Descriptor sources are used only above API 23; below that the asset descriptor
                // is skipped and the path is tried next.
                mediaPlayer.setDataSource(assetFileDescriptor);
            } else if (dataSourcePath != null) {
                mediaPlayer.setDataSource(dataSourcePath);
            } else {
                // No usable source: initWithSurface catches this, releases the player and notifies
                // the listener.
                throw new PlayerException("cannot set datasource to MediaPlayer");
            }

            // API 24+ uses AudioAttributes; older versions use the music stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttributes);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Applies the volume stored before the player existed.
            setSoundState(soundState);
            state = PlayerState.INITIALIZED;
            LorlevikInternalLog.v(LOG_TAG, "MediaPlayer initialized");

            mediaPlayer.setSurface(surface);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaPlayer.setLooping(false);

            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnErrorListener(errorListener);

            mediaPlayer.setOnPreparedListener(preparedListener);
            // Prepare runs asynchronously; the result arrives in preparedListener or
            // errorListener.
            mediaPlayer.prepareAsync();
            state = PlayerState.PREPARING;
            LorlevikInternalLog.v(LOG_TAG, "MediaPlayer preparing");
        }
    }

    public class PlayerException extends Exception {
        public PlayerException(String detailMessage) {
            super(detailMessage);
        }
    }

    //----------------------------------------------------------------------------
    // override methods
    //----------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shrinks one side so the view keeps the video's aspect ratio inside the space offered.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float rateWidth = (float) videoWidth;
        float rateHeight = (float) videoHeight;

        int surfaceWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int surfaceHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Integer math. Example: 1280x720 video in 1080x1080 gives 1.78 > 1.0, so height =
        // 720*1080/1280 = 607, measuring 1080x607; a 720x1280 video in the same space gives width
        // 607.
        if (rateWidth / rateHeight < (float) surfaceWidth / surfaceHeight) {
            surfaceWidth = videoWidth * surfaceHeight / videoHeight;
        } else {
            surfaceHeight = videoHeight * surfaceWidth / videoWidth;
        }
        setMeasuredDimension(surfaceWidth, surfaceHeight);
    }

    //----------------------------------------------------------------------------
    // implements TextureView.SurfaceTextureListener methods
    //----------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LorlevikInternalLog.d(LOG_TAG, "onSurfaceTextureAvailable: surface created");
        initWithSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LorlevikInternalLog.v(LOG_TAG, "onSurfaceTextureSizeChanged: surface size changed");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LorlevikInternalLog.d(LOG_TAG, "onSurfaceTextureDestoryed: surface destroyed");

        // Saves the position for seekToCurrentTime on the next surface; a finished or missing
        // player reports 1.
        int time = isPlaybackCompleted() || mediaPlayer == null ?
                1 : mediaPlayer.getCurrentPosition();
        currentTime = time;

        if (listener != null) {
            listener.onSurfaceDestroyed(time);
        }

        // Returning true tells TextureView that nothing renders into this texture after this call.
        surface.release();
        releaseSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        LorlevikInternalLog.v(LOG_TAG, "onSurfaceTextureUpdated: surface updated");
    }

    /**
     * Drops any old Surface wrapper before building one for the new texture.
     */
    private void initWithSurface(SurfaceTexture surface) {
        releaseSurface();

        try {
            initMediaPlayer(surface);
        } catch (IOException | PlayerException e) {
            LorlevikInternalLog.w(LOG_TAG, "failed to initialize MediaPlayer", e);
            // A failed setup releases the half-made player and returns to IDLE, so a later init
            // creates and prepares a new one.
            releaseMediaPlayer();
            state = PlayerState.IDLE;

            if (listener != null) {
                listener.onInitializationError(e);
            }
        }
    }

    /**
     * Every method except onInitializationError and onSurfaceDestroyed is posted to the handler;
     * those two are called directly on the surface callback's thread.
     */
    public interface PlayerCallback {

        void onDurationReady(int duration);

        void onProgressUpdate(int progress);

        void onSkipAvailable();

        void onProgressTrackingFired(List<String> urls);

        void onComplete();

        void onStart();

        void onFirstQuartile();

        void onMidpoint();

        void onThirdQuartile();

        void onPlaybackEnded();

        void onInitializationError(Exception e);

        /**
         * errorUrls comes from the VAST data held when the error occurs.
         */
        void onPlayerError(@NonNull VastError errorEvent, @NonNull List<String> errorUrls);

        void onSurfaceDestroyed(int time);
    }
}
