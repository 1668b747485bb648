/*
 * Adapts one Unity Ads placement to the lorlevik rewarded video interface and leaves the SDK calls
 * to the shared LorlevikRewardedVideoUnityAdsManager. The constructor writes the GDPR consent
 * metadata and registers a listener for the placement with the manager. load and show only forward
 * to the manager. Manager notifications come back through UnityAdsListenerExtend, which filters
 * them by placement and by mIsInitialNotificationForAdapter and turns them into lorlevik listener
 * calls and status changes.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

public class LorlevikRewardedVideoUnityAds extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "Unity Ads";

    // Error code for lorlevik.
    enum UnityAdsErrorExtend {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        VIDEO_PLAYER_ERROR,
        INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED,
        FILE_IO_ERROR,
        DEVICE_ID_ERROR,
        SHOW_ERROR,
        INTERNAL_ERROR,
        NOT_LOADED,
        NO_ACTIVITY,
        NO_FILL
    }

    class UnityAdsListenerExtend
            implements LorlevikRewardedVideoUnityAdsManager.UnityAdsManagerListener {

        @Override
        public void onUnityAdsReady(String placementId) {
            // Only the first ready notification for this placement counts. Later ones, and any for
            // a different placement ID, are ignored, so onLoaded fires at most once per instance.
            if (!mIsInitialNotificationForAdapter || !placementId.equals(mPlacementId)) {
                return;
            }

            mIsInitialNotificationForAdapter = false;

            mAdnetworkStatus = AdnetworkStatus.LOADED;

            mListener.onLoaded(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            // A start is reported as both opened and started, in that order.
            mListener.onOpened(LorlevikRewardedVideoUnityAds.this);
            mListener.onStarted(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // The reward is reported before the close, only for a COMPLETED finishState: a
            // skipped or failed video gets none.
            if (finishState == UnityAds.FinishState.COMPLETED) {
                mListener.onShouledReward(LorlevikRewardedVideoUnityAds.this);
            }

            mListener.onClosed(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsError(UnityAdsErrorExtend unityAdsError, String message) {
            // Every error, including a load error that is suppressed below, marks the ad
            // NOT_DISPLAYABLE.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;

            // Player and show errors count as playback failures and are reported every time; every
            // other code is treated as a load failure.
            if (unityAdsError == UnityAdsErrorExtend.VIDEO_PLAYER_ERROR
                    || unityAdsError == UnityAdsErrorExtend.SHOW_ERROR) {
                mListener.onFailedToPlay(
                        LorlevikRewardedVideoUnityAds.this,
                        LorlevikErrorCode.VIDEO_PLAY_FAILED,
                        unityAdsError.toString()
                );
            } else {
                // Load failures share the one-time flag with onUnityAdsReady, so an instance
                // reports at most one load outcome, either onLoaded or onFailedToLoad; later load
                // errors are dropped.
                if (!mIsInitialNotificationForAdapter) {
                    return;
                } else {
                    mIsInitialNotificationForAdapter = false;
                }

                mListener.onFailedToLoad(
                        LorlevikRewardedVideoUnityAds.this,
                        LorlevikErrorCode.LOAD_FAILED,
                        unityAdsError.toString()
                );
            }
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            mListener.onClicked(LorlevikRewardedVideoUnityAds.this);
        }
    }

    // To allow mock
    interface IDependency {
        @NonNull
        MetaData createMetadata(@NonNull Context context);
    }

    private static final String GAME_ID_KEY = "game_id";
    private static final String PLACEMENT_ID_KEY = "placement_id";

    /**
     * Read from the game_id and placement_id extras. mPlacementId also keys the listener
     * registered with the manager and is passed on every load and show.
     */
    private final String mGameId;
    private final String mPlacementId;

    /**
     * activity is used only for its application context when the metadata is created.
     */
    LorlevikRewardedVideoUnityAds(
            Map<String, String> extras,
            Activity activity,
            Boolean isTest,
            Boolean isDebug,
            Listener listener,
            @Nullable LorlevikAdRequestTargeting targeting,
            @NonNull IDependency dependencies) {
        super(extras, isTest, isDebug, listener, targeting);

        mGameId = extras.get(GAME_ID_KEY);
        mPlacementId = extras.get(PLACEMENT_ID_KEY);

        // initialize local fields
        mIsInitialNotificationForAdapter = true;

        // Without targeting, the user does not count as under the age of consent, so the stored
        // consent key is deleted rather than set to false.
        boolean isUnderAgeOfConsent = false;
        if (targeting != null) {
            isUnderAgeOfConsent = targeting.isUnderAgeOfConsent();
        }

        MetaData metadata = dependencies.createMetadata(activity.getApplicationContext());

        if (isUnderAgeOfConsent) {
            // Save that the GDPR consent is not given by user.
            metadata.set("gdpr.consent", false);
        } else {
            metadata.delete("gdpr.consent");
        }

        // The set or delete above is stored only by this commit.
        metadata.commit();

        // Add a listener for this placement to Manager instance.
        UnityAdsListenerExtend sUnityAdsListener = new UnityAdsListenerExtend();
        LorlevikRewardedVideoUnityAdsManager.getInstance().addListener(mPlacementId, sUnityAdsListener);
    }

    public LorlevikRewardedVideoUnityAds(
            Map<String, String> extras,
            Activity activity,
            Boolean isTest,
            Boolean isDebug,
            Listener listener,
            @Nullable LorlevikAdRequestTargeting targeting) {
        this(
                extras,
                activity,
                isTest,
                isDebug,
                listener,
                targeting,
                new IDependency() {
                    @Override
                    @NonNull
                    public MetaData createMetadata(@NonNull Context context) {
                        return new MetaData(context);
                    }
                }
        );
    }

    @Override
    public void load(Map<String, String> extras, final Activity activity) {
        // The status moves on to LOADED or NOT_DISPLAYABLE only through the listener callbacks.
        // The one-time flag is not reset here, so a second load on the same instance produces no
        // onLoaded or onFailedToLoad.
        mAdnetworkStatus = AdnetworkStatus.LOADING;
        LorlevikRewardedVideoUnityAdsManager.getInstance().load(
                mGameId, mPlacementId,
                mTestMode, mDebugMode,
                activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // Unlike load, no status is checked or changed here before handing off to the manager.
        LorlevikRewardedVideoUnityAdsManager.getInstance().show(mPlacementId, activity);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoUnityAdsManager.getInstance().getSdkVersion();
    }

    // Methods for testing.
    @VisibleForTesting
    Boolean getIsInitialNotificationForAdapter() {
        return mIsInitialNotificationForAdapter;
    }
    /**
     * Set true only in the constructor, and cleared by the first ready or load-error notification
     * for this placement.
     */
    private Boolean mIsInitialNotificationForAdapter;
}
