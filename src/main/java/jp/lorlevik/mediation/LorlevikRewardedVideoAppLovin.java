/*
 * Adapts an AppLovin incentivized interstitial to the Lorlevik rewarded-video custom event. The
 * constructor validates the zone, pushes child-directed and consent flags to a shared manager,
 * then gets an AppLovin SDK instance and creates the ad object through the IDependency seam.
 * load() either preloads or reports an ad that is already ready, and show() plays only a ready ad.
 * One inner listener receives every AppLovin callback, updates the inherited mAdnetworkStatus and
 * forwards events to mListener: LOADING on preload, LOADED on receipt, NOT_DISPLAYABLE on any load
 * failure.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Adapter that drives AppLovin rewarded video and forwards its callbacks to the Lorlevik listener.
 */
public class LorlevikRewardedVideoAppLovin extends LorlevikRewardedVideoCustomEvent {

    /**
     * Info-map key whose value is passed to getAppLovinSdkInstance as the AppLovin SDK key.
     */
    @VisibleForTesting
    static final String SDK_KEY = "sdk_key";

    /**
     * Info-map key for the zone ID; the constructor rejects a missing, null or empty value.
     */
    @VisibleForTesting
    static final String ZONE_KEY = "zone";

    /**
     * One listener object handles the preload and all four show() callback roles, so every
     * AppLovin event for this adapter arrives in the same place.
     */
    @VisibleForTesting
    final AppLovinRewardedVideoListener mAppLovinListener = new AppLovinRewardedVideoListener();

    /**
     * Wraps SDK construction and logging so the package-private constructor can take substitutes;
     * the public constructor supplies the implementation that calls AppLovin directly.
     */
    @VisibleForTesting
    interface IDependency {

        void logDebug(String message);

        @NonNull
        AppLovinIncentivizedInterstitial createAppLovinRewardedVideo(@NonNull String zoneId, @NonNull AppLovinSdk appLovinSdk);

        @NonNull
        AppLovinSdk getAppLovinSdkInstance(@NonNull String sdkKey, @NonNull AppLovinSdkSettings settings, @NonNull Context context);

        @NonNull
        AppLovinSdkSettings createSettings(boolean testMode, boolean debugMode);
    }

    private static final String TAG = "LorlevikRewardedVideoAppLovin";

    /**
     * Created once in the constructor for the validated zone and reused by every load and show
     * call.
     */
    private final AppLovinIncentivizedInterstitial mAppLovinRewardedVideo;
    private static final String NAME = "AppLovin";
    /**
     * Shared privacy-flag manager; the public constructor passes the process-wide singleton.
     */
    private final LorlevikRewardedVideoAppLovinManager manager;

    @VisibleForTesting
    LorlevikRewardedVideoAppLovin(Map<String, String> info,
                               Activity context,
                               Boolean testMode,
                               Boolean debugMode,
                               Listener listener,
                               @Nullable LorlevikAdRequestTargeting targeting,
                               @NonNull LorlevikRewardedVideoAppLovinManager manager,
                               @NonNull IDependency mockableDependency) {
        super(info, testMode, debugMode, listener, targeting);
        this.manager = manager;
        // Throws for a missing key, an empty string or a null value, so for example {zone=""}
        // fails with WRONG_CONFIGURATION before any SDK work happens.
        if (!info.containsKey(ZONE_KEY) || "".equals(info.get(ZONE_KEY)) || info.get(ZONE_KEY) == null) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }
        final String zoneId = info.get(ZONE_KEY);
        // The privacy settings receive the application context, not the activity.
        Context ctx = context.getApplicationContext();
        {
            boolean forChildDirectedTreatment = false;
            boolean isUnderAgeOfConsent = false;
            // Without targeting both flags stay false. This clears the age restriction but, by the
            // manager's rule, leaves an earlier consent flag untouched.
            if (targeting != null) {
                forChildDirectedTreatment = ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs());
                isUnderAgeOfConsent = targeting.isUnderAgeOfConsent();
            }
            // The privacy flags are pushed before the SDK instance is obtained and before the ad
            // object is created below.
            manager.setChildDirectedTreatmentRequired(ctx, forChildDirectedTreatment);
            manager.setUnderAgeOfConsentIfCan(ctx, isUnderAgeOfConsent);
        }
        final String sdkKey = info.get(SDK_KEY);
        // testMode and debugMode are unboxed when passed to createSettings, so a null Boolean
        // throws NullPointerException here.
        final AppLovinSdk sdk = mockableDependency.getAppLovinSdkInstance(
                sdkKey,
                mockableDependency.createSettings(testMode, debugMode),
                context.getApplicationContext()
        );
        mAppLovinRewardedVideo = mockableDependency.createAppLovinRewardedVideo(zoneId, sdk);
    }

    public LorlevikRewardedVideoAppLovin(Map<String, String> info,
                                      Activity context,
                                      Boolean testMode,
                                      Boolean debugMode,
                                      Listener listener,
                                      @Nullable LorlevikAdRequestTargeting targeting) {
        // Production path: the singleton manager plus an IDependency that calls AppLovin directly.
        this(
                info,
                context,
                testMode,
                debugMode,
                listener,
                targeting,
                LorlevikRewardedVideoAppLovinManager.getInstance(),
                new IDependency() {
                    @Override
                    public void logDebug(String message) {
                        LorlevikInternalLog.d(TAG, message);
                    }

                    @Override
                    @NonNull
                    public AppLovinIncentivizedInterstitial createAppLovinRewardedVideo(@NonNull String zoneId, @NonNull AppLovinSdk appLovinSdk) {
                        return new AppLovinIncentivizedInterstitial(zoneId, appLovinSdk);
                    }

                    @Override
                    @NonNull
                    public AppLovinSdk getAppLovinSdkInstance(@NonNull String sdkKey, @NonNull AppLovinSdkSettings settings, @NonNull Context context) {
                        return AppLovinSdk.getInstance(sdkKey, settings, context);
                    }

                    @Override
                    @NonNull
                    public AppLovinSdkSettings createSettings(boolean testMode, boolean debugMode) {
                        // testMode turns on AppLovin test ads and debugMode turns on verbose SDK
                        // logging.
                        AppLovinSdkSettings settings = new AppLovinSdkSettings();
                        settings.setTestAdsEnabled(testMode);
                        settings.setVerboseLogging(debugMode);
                        return settings;
                    }
                }
        );
    }

    @Override
    public LorlevikRewardedVideoCustomEvent.AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void load(Map<String, String> info, Activity ctx) {
        // An ad that is already ready skips the preload and reports LOADED synchronously inside
        // load(). Otherwise the status becomes LOADING, and adReceived or failedToReceiveAd later
        // completes the load.
        if (!mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADING;
            mAppLovinRewardedVideo.preload(mAppLovinListener);
        } else {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }

    @Override
    public void show(Activity ctx) {
        // Only a ready ad is shown, and the shared listener is registered for the display,
        // playback, click and reward roles.
        if (mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAppLovinRewardedVideo.show(ctx, mAppLovinListener, mAppLovinListener, mAppLovinListener, mAppLovinListener);
        } else {
            // Reports a play failure with the code string "-300", the same string
            // failedToReceiveAd sends for reason -300. mAdnetworkStatus is left unchanged.
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(-300));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    /**
     * Translates AppLovin load, display, playback, click and reward callbacks into Lorlevik listener
     * events.
     */
    class AppLovinRewardedVideoListener implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener, AppLovinAdRewardListener {

        @Override
        public void adReceived(final AppLovinAd ad) {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
            mListener.onLoaded(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void failedToReceiveAd(final int reason) {
            // The status becomes NOT_DISPLAYABLE for every reason, and the reason picks the event.
            // -6 or -300 go out as a play failure and 204 as NO_ADS. Any other reason becomes
            // LOAD_FAILED; reason 500, for example, yields onFailedToLoad(LOAD_FAILED, "500").
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.NOT_DISPLAYABLE;
            if (reason == -6 || reason == -300) {
                mListener.onFailedToPlay(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(reason));
            } else if (reason == 204) {
                mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.NO_ADS, String.valueOf(reason));
            } else {
                mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(reason));
            }
        }

        @Override
        public void adDisplayed(AppLovinAd ad) {
            // onOpened follows display only; onStarted comes separately from videoPlaybackBegan.
            mListener.onOpened(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackBegan(final AppLovinAd ad) {
            mListener.onStarted(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched) {
            // The reward depends only on fullyWatched and ignores percentViewed, so 95 percent
            // viewed without fullyWatched gives no reward.
            if (fullyWatched) {
                mListener.onShouledReward(LorlevikRewardedVideoAppLovin.this);
            }
        }

        @Override
        public void adClicked(AppLovinAd ad) {
            mListener.onClicked(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            // onClosed fires on every hide, whether or not a reward was sent.
            mListener.onClosed(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * The reward-listener callbacks below send no events; the reward signal comes only from
         * videoPlaybackEnded.
         */
        @Override
        public void userRewardVerified(final AppLovinAd ad, final Map<String, String> response) {
        }

        @Override
        public void userOverQuota(final AppLovinAd ad, final Map<String, String> response) {
        }

        @Override
        public void userRewardRejected(final AppLovinAd ad, final Map<String, String> response) {
        }

        @Override
        public void validationRequestFailed(final AppLovinAd ad, final int responseCode) {
        }

        @Override
        public void userDeclinedToViewAd(final AppLovinAd ad) {
        }
    }
}
