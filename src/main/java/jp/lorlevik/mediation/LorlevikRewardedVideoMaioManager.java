package jp.lorlevik.mediation;

import android.app.Activity;

import com.example.maio.FailNotificationReason;
import com.example.maio.MaioAds;
import com.example.maio.MaioAdsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One per process, since the maio SDK serves one media at a time. It initialises the SDK on the
 * first load and routes the SDK's events to the one listener registered for each zone.
 */
class LorlevikRewardedVideoMaioManager {

    interface MaioManagerListener {
        void onChangedCanShow(String zoneId, boolean newValue);

        void onOpenAd(String zoneId);

        void onStartedAd(String zoneId);

        void onFinishedAd(int playTime, boolean skipped, int duration, String zoneId);

        void onClosedAd(String zoneId);

        void onClickedAd(String zoneId);

        void onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend reason, String zoneId);
    }

    private static final LorlevikRewardedVideoMaioManager sInstance = new LorlevikRewardedVideoMaioManager();

    /** One listener per zone: a new adapter for a zone replaces the old one. */
    private final Map<String, MaioManagerListener> mListeners = new HashMap<>();
    private boolean mInitialized = false;

    private LorlevikRewardedVideoMaioManager() {
    }

    static LorlevikRewardedVideoMaioManager getInstance() {
        return sInstance;
    }

    synchronized void addListener(String zoneId, MaioManagerListener listener) {
        mListeners.put(zoneId, listener);
    }

    /**
     * A zone that can already be shown is reported ready at once, since the SDK reports a change
     * only.
     */
    void load(String mediaId, String zoneId, Boolean testMode, Activity activity) {
        if (mediaId == null || zoneId == null) {
            listenerFor(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.INVALID_ARGUMENT, zoneId);
            return;
        }
        if (activity == null) {
            listenerFor(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NO_ACTIVITY, zoneId);
            return;
        }
        synchronized (this) {
            if (!mInitialized) {
                mInitialized = true;
                MaioAds.setTestMode(Boolean.TRUE.equals(testMode));
                MaioAds.init(activity, mediaId, mSdkListener);
            }
        }
        if (MaioAds.canShow(zoneId)) {
            listenerFor(zoneId).onChangedCanShow(zoneId, true);
        } else {
            MaioAds.load(zoneId);
        }
    }

    /** Before the SDK is initialised nothing can play, which is reported as a video failure. */
    void show(String zoneId) {
        boolean initialized;
        synchronized (this) {
            initialized = mInitialized;
        }
        if (initialized) {
            MaioAds.show(zoneId);
        } else {
            listenerFor(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.VIDEO, zoneId);
        }
    }

    String getSdkVersion() {
        return MaioAds.getSdkVersion();
    }

    /** Every zone that is loaded or shown has one: its adapter registers before it loads. */
    private synchronized MaioManagerListener listenerFor(String zoneId) {
        return mListeners.get(zoneId);
    }

    private final MaioAdsListener mSdkListener = new MaioAdsListener() {
        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            listenerFor(zoneId).onChangedCanShow(zoneId, newValue);
        }

        @Override
        public void onOpenAd(String zoneId) {
            listenerFor(zoneId).onOpenAd(zoneId);
        }

        @Override
        public void onStartedAd(String zoneId) {
            listenerFor(zoneId).onStartedAd(zoneId);
        }

        @Override
        public void onFinishedAd(int playTime, boolean skipped, int duration, String zoneId) {
            listenerFor(zoneId).onFinishedAd(playTime, skipped, duration, zoneId);
        }

        @Override
        public void onClosedAd(String zoneId) {
            listenerFor(zoneId).onClosedAd(zoneId);
        }

        @Override
        public void onClickedAd(String zoneId) {
            listenerFor(zoneId).onClickedAd(zoneId);
        }

        @Override
        public void onFailed(FailNotificationReason reason, String zoneId) {
            listenerFor(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(reason.name()), zoneId);
        }
    };
}
