/*
 * Adapts Maio rewarded video to the Lorlevik custom-event interface, handing load, show and the
 * SDK version to a shared LorlevikRewardedVideoMaioManager keyed by zone ID. Unless the targeting
 * asks for child-directed treatment, the constructor registers an inner listener with the manager.
 * In a child-directed session no listener is registered and load() fails at once. The inner
 * listener turns manager callbacks into Lorlevik events, and a one-shot flag lets only the first
 * can-show or non-video failure notice count as the load result.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Adapter for Maio rewarded video. Loading and showing go through the shared
 * LorlevikRewardedVideoMaioManager.
 */
public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {

    private final String mMediaId;
    private final String mZoneId;
    /**
     * True until the first load outcome, either a matching can-show or a non-video failure, and
     * never set back. Each adapter instance therefore reports load success or failure at most
     * once.
     */
    private Boolean mIsInitialNotificationForAdapter;
    private final boolean isChildDirectedSession;

    private static final String NAME = "Maio";
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";

    public LorlevikRewardedVideoMaio(Map<String, String> info,
                                  Activity context,
                                  Boolean testMode,
                                  Boolean debugMode,
                                  Listener listener,
                                  LorlevikAdRequestTargeting targeting) {
        super(info, testMode, debugMode, listener, targeting);

        mMediaId = info.get(MEDIA_ID);
        mZoneId = info.get(ZONE_ID);
        mIsInitialNotificationForAdapter = true;

        // Null targeting counts as not child-directed.
        isChildDirectedSession = mTargeting != null
                && ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs());
        // The listener is registered at construction, so it is in place before the first load()
        // call.
        if (!isChildDirectedSession) {
            MaioAdsListenerExtend listenerExtend = new MaioAdsListenerExtend();
            LorlevikRewardedVideoMaioManager.getInstance().addListener(mZoneId, listenerExtend);
        }
    }

    @Override
    public LorlevikRewardedVideoCustomEvent.AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void load(Map<String, String> info, Activity ctx) {
        // No Maio call is made on this path; the failure is reported synchronously with a null
        // message.
        if (isChildDirectedSession) {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.NOT_DISPLAYABLE;
            // 子ども向けセッションではMaioを使わず、読み込み失敗として通知します。
            mListener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
        } else {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADING;
            // The result arrives later through onChangedCanShow or onFailed on the registered
            // listener.
            LorlevikRewardedVideoMaioManager.getInstance().load(mMediaId, mZoneId, mTestMode, ctx);
        }
    }

    @Override
    public void show(Activity ctx) {
        // The outcome of showing comes back through the listener's onOpenAd, onStartedAd,
        // onFinishedAd, onClosedAd or onFailed.
        LorlevikRewardedVideoMaioManager.getInstance().show(mZoneId);
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoMaioManager.getInstance().getSdkVersion();
    }

    // Enum for failure
    enum FailNotificationReasonExtend {
        RESPONSE,
        NETWORK_NOT_READY,
        NETWORK,
        UNKNOWN,
        /**
         * Becomes NO_ADS on the first failure notice; every other reason except VIDEO becomes
         * LOAD_FAILED.
         */
        AD_STOCK_OUT,
        /**
         * The only reason that onFailed reports as a play failure rather than a load failure.
         */
        VIDEO,
        INVALID_ARGUMENT,
        NO_ACTIVITY,
        NOT_LOADED
    }

    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener {

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            // Reacts only to the first true for this adapter's zone. A true for another zone, or a
            // later true after the flag is cleared, is ignored.
            if (mIsInitialNotificationForAdapter && zoneId.equals(mZoneId) && newValue) {
                mIsInitialNotificationForAdapter = false;
                mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
                mListener.onLoaded(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            // Like the other event callbacks below, this one does not compare zoneId with mZoneId.
            mListener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onStartedAd(String zoneId) {
            mListener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playTime, boolean skipped, int duration, String zoneId) {
            // The reward is decided only by the skipped flag. The play time is not checked.
            if (!skipped) {
                mListener.onShouledReward(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            mListener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClickedAd(String zoneId) {
            mListener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        /**
         * VIDEOは再生失敗として通知し、それ以外は最初の通知のみ読み込み失敗として通知します。
         */
        @Override
        public void onFailed(FailNotificationReasonExtend failNotificationReason, String zoneId) {
            // The status becomes NOT_DISPLAYABLE for every reason, even for a repeated non-VIDEO
            // failure that sends no event.
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.NOT_DISPLAYABLE;
            if (failNotificationReason == FailNotificationReasonExtend.VIDEO) {
                mListener.onFailedToPlay(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, failNotificationReason.toString());
            } else if (mIsInitialNotificationForAdapter) {
                // Cleared here as well, so a later can-show of true no longer triggers onLoaded.
                mIsInitialNotificationForAdapter = false;
                if (failNotificationReason == FailNotificationReasonExtend.AD_STOCK_OUT) {
                    mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.NO_ADS, failNotificationReason.toString());
                } else {
                    mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.LOAD_FAILED, failNotificationReason.toString());
                }
            }
        }
    }
}
