/*
 * Loads and shows a Tapjoy rewarded video for the lorlevik mediation layer and turns Tapjoy
 * callbacks into lorlevik listener calls. load first refuses child-directed requests. It then asks
 * the shared connection manager to connect, and on success onConnectSuccess creates a limited
 * placement and requests its content. The placement and video listeners report the outcome: each
 * callback updates mAdnetworkStatus in place and posts the listener call through mRunner. show
 * plays only when mAdnetworkStatus is LOADED and the placement also reports its content ready.
 * mAdnetworkStatus is the state shared by all these paths, and it also decides whether load may
 * start at all.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Rewarded video adapter for one Tapjoy placement. Tapjoy calls its listeners off the main thread,
 * so every lorlevik listener call made from those callbacks goes through mRunner to reach the UI
 * thread.
 */
public class LorlevikRewardedVideoTapjoy extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "Tapjoy";
    private static final String TAG = "LorlevikRewardedVideoTapjoy";

    /**
     * Handed to the placement as its mediation name in onConnectSuccess.
     */
    private static final String TAPJOY_MEDIATION_NAME = "lorlevik";

    /**
     * Read from the "sdk_key" extra and passed to the connection manager when load connects.
     */
    private final String mSdkKey;
    /**
     * Read from the "placement_name" extra; it names the limited placement created after a
     * connection succeeds.
     */
    private final String mPlacementName;

    /**
     * The package-private constructor accepts any implementation; the public one posts each target
     * to the main looper.
     */
    private final IMainRunner mRunner;
    private final ILogger mLogger;

    @VisibleForTesting
    interface IMainRunner {
        @WorkerThread
        void run(Runnable target);
    }

    @VisibleForTesting
    interface ILogger {
        @UiThread
        void warn(String msg);
    }

    /**
     * Stays null until a connection succeeds; load treats a non-null value as a sign that loading
     * already began, and show treats null as not ready.
     */
    @Nullable
    @VisibleForTesting
    TJPlacement mPlacement = null;

    /**
     * Starts every instance in NOT_LOADED, the only status from which load will connect. activity
     * is not stored.
     */
    LorlevikRewardedVideoTapjoy(
            Map<String, String> extras,
            Activity activity,
            Boolean isTest,
            Boolean isDebug,
            Listener listener,
            @Nullable LorlevikAdRequestTargeting targeting,
            ILogger logger,
            IMainRunner runner) {
        super(extras, isTest, isDebug, listener, targeting);

        mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;
        mSdkKey = extras.get("sdk_key");
        mPlacementName = extras.get("placement_name");
        mLogger = logger;
        mRunner = runner;
    }
    public LorlevikRewardedVideoTapjoy(
            Map<String, String> extras,
            Activity activity,
            Boolean isTest,
            Boolean isDebug,
            Listener listener,
            @Nullable LorlevikAdRequestTargeting targeting) {
        // Uses a logger that writes to LorlevikInternalLog and a runner that posts to the main
        // looper through a new Handler, so posted callbacks run on the UI thread in the order they
        // were posted.
        this(
            extras, 
            activity,
            isTest, 
            isDebug, 
            listener,
            targeting,
            new ILogger() {
                @Override
                public void warn(String msg) {
                    LorlevikInternalLog.w(TAG, msg);
                }
            },
            new IMainRunner() {
                @Override
                @WorkerThread
                public void run(Runnable target) {
                    new Handler(Looper.getMainLooper()).post(target);
                }
            }
        );
    }

    @Override
    @UiThread
    public void load(final Map<String, String> extras, final Activity activity) {
        // Child-directed requests fail at once with NOT_DISPLAYABLE, before any connection and
        // before Tapjoy.setActivity, so Tapjoy is not touched for them.
        if (mTargeting != null &&
                ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs())) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
            return;
        }
        // Only the first load on an instance connects. Once the status leaves NOT_LOADED (LOADING,
        // LOADED, or NOT_DISPLAYABLE after a failed show), every later call only logs a warning.
        if (loadStatus() != AdnetworkStatus.NOT_LOADED ||
                mPlacement != null) {
            mLogger.warn("`LorlevikRewardedVideoTapjoy#load` was already fired. Do nothing.");
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            // Pass the application context to avoid memory leak.
            // If `Tapjoy` was already connected, the connection is skipped.
            LorlevikRewardedVideoTapjoyManager.getInstance().connectIfNeeded(
                    activity.getApplicationContext(),
                    mSdkKey,
                    mDebugMode,
                    new LorlevikRewardedVideoTapjoyManager.IConnectionListener() {
                        @Override
                        @WorkerThread
                        public void onConnectSuccess(boolean connectionSkipped) {
                            // The manager calls this synchronously from load when Tapjoy is
                            // already connected; with the default runner, posting still defers
                            // onConnectSuccess until load has returned.
                            mRunner.run(new Runnable() {
                                @Override
                                @UiThread
                                public void run() {
                                    LorlevikRewardedVideoTapjoy.this.onConnectSuccess();
                                }
                            });
                        }

                        @Override
                        @WorkerThread
                        public void onConnectFailure() {
                            // Failure also arrives synchronously when limitedConnect returns
                            // false; posting keeps onConnectFailure on the UI thread in both
                            // cases.
                            mRunner.run(new Runnable() {
                                @Override
                                @UiThread
                                public void run() {
                                    LorlevikRewardedVideoTapjoy.this.onConnectFailure();
                                }
                            });
                        }
                    }
            );
        }
        // Runs on both the connecting path and the already-fired path, so Tapjoy gets the latest
        // activity even when load does nothing else.
        Tapjoy.setActivity(activity);
    }

    @UiThread
    @VisibleForTesting
    void onConnectFailure() {
        // A connection failure ends this instance, because NOT_DISPLAYABLE also blocks later
        // loads.
        mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        mListener.onFailedToLoad(
                this,
                LorlevikErrorCode.LOAD_FAILED,
                TapjoyErrorExt.CONNECTION_FAILED.adnetworkError
        );
    }

    @UiThread
    @VisibleForTesting
    void onConnectSuccess() {
        // The mediation name, adapter version and video listener are all set before
        // requestContent, so the request's callbacks reach placementListener and videoListener.
        mPlacement = Tapjoy.getLimitedPlacement(mPlacementName, placementListener);
        mPlacement.setMediationName(TAPJOY_MEDIATION_NAME);
        mPlacement.setAdapterVersion("7.1.2");
        mPlacement.setVideoListener(videoListener);
        mPlacement.requestContent();
    }

    @VisibleForTesting
    final TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
        @Override
        @WorkerThread
        public void onVideoStart(TJPlacement placement) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onStarted(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        @WorkerThread
        public void onVideoError(TJPlacement placement, final String msg) {
            // The status changes on the callback thread right away, while the listener call waits
            // for the UI thread; after this, show refuses to play.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onFailedToPlay(
                            LorlevikRewardedVideoTapjoy.this,
                            LorlevikErrorCode.VIDEO_PLAY_FAILED,
                            msg
                    );
                }
            });
        }

        @Override
        @WorkerThread
        public void onVideoComplete(TJPlacement placement) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onShouledReward(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }
    };

    @VisibleForTesting
    final TJPlacementListener placementListener = new TJPlacementListener() {
        @Override
        @WorkerThread
        public void onRequestSuccess(TJPlacement placement) {
            // A successful request with content available reports nothing here, and the status
            // stays LOADING until onContentReady.
            if (!placement.isContentAvailable()) {
                mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                mRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onFailedToLoad(
                                LorlevikRewardedVideoTapjoy.this,
                                LorlevikErrorCode.NO_ADS,
                                TapjoyErrorExt.NO_ADS.adnetworkError);
                    }
                });
            }
        }

        @Override
        @WorkerThread
        public void onRequestFailure(TJPlacement placement, final TJError error) {
            // The Tapjoy error code reaches the listener as its decimal string; for example, code
            // 5 becomes "5".
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onFailedToLoad(
                            LorlevikRewardedVideoTapjoy.this,
                            LorlevikErrorCode.LOAD_FAILED,
                            String.valueOf(error.code));
                }
            });
        }

        @Override
        @WorkerThread
        public void onContentReady(TJPlacement placement) {
            // LOADED is the first thing show checks, together with the placement's own
            // isContentReady.
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onLoaded(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        @WorkerThread
        public void onContentShow(TJPlacement placement) {
            // Content show and dismiss map to onOpened and onClosed; neither changes
            // mAdnetworkStatus.
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onOpened(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        @WorkerThread
        public void onContentDismiss(TJPlacement placement) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onClosed(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        // Purchase requests are only logged. They never reach the lorlevik listener.
        @Override
        @WorkerThread
        public void onPurchaseRequest(final TJPlacement placement, final TJActionRequest actionRequest, final String productId) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mLogger.warn(String.format(Locale.ROOT,
                            "`onPurchaseRequest` was fired. Do nothing. reqId: `%s`, productId: `%s`.",
                                actionRequest.getRequestId(),
                                productId
                    ));
                }
            });
        }

        // Reward requests from Tapjoy are only logged. The reward reported to lorlevik comes from
        // onVideoComplete.
        @Override
        @WorkerThread
        public void onRewardRequest(final TJPlacement placement, final TJActionRequest actionRequest, final String itemId, final int quantity) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mLogger.warn(String.format(Locale.ROOT,
                                    "`onRewardRequest` was fired. Do nothing. reqId: `%s`, itemId: `%s`, quantity: `%d`.",
                                actionRequest.getRequestId(),
                                itemId,
                                quantity
                    ));
                }
            });
        }

        @Override
        @WorkerThread
        public void onClick(TJPlacement placement) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onClicked(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }
    };

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    @UiThread
    public void show(Activity activity) {
        // A null placement counts as not ready, which covers a show before any connection
        // succeeded.
        boolean isReady = mPlacement != null && mPlacement.isContentReady();

        // Both checks must pass. For example, status LOADED with isContentReady false fails with
        // CANT_SHOW and sets NOT_DISPLAYABLE, so a later load on this instance only logs a
        // warning.
        if (mAdnetworkStatus != AdnetworkStatus.LOADED || !isReady) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToPlay(
                    this,
                    LorlevikErrorCode.VIDEO_PLAY_FAILED,
                    TapjoyErrorExt.CANT_SHOW.adnetworkError);
        } else {
            // Opening, playback, reward and close are reported later through placementListener and
            // videoListener.
            mPlacement.showContent();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        // Reports the version of the linked Tapjoy SDK, which is separate from the adapter version
        // string set on the placement.
        return Tapjoy.getVersion();
    }

    /*
     * Adapter-side error codes reported to the listener.
     */
    @VisibleForTesting
    enum TapjoyErrorExt {
        CONNECTION_FAILED("CONNECTION_FAILED"),
        NO_ADS("NO_ADS"),
        CANT_SHOW("CANT_SHOW");

        /**
         * Equals the constant's name and is passed as the adnetwork error string; for example,
         * CANT_SHOW sends "CANT_SHOW".
         */
        public final String adnetworkError;
        TapjoyErrorExt(String adnetworkError) {
            this.adnetworkError = adnetworkError;
        }
    }
}
