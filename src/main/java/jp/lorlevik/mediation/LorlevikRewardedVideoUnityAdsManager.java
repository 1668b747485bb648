package jp.lorlevik.mediation;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

/**
 * One per process, since Unity Ads is initialised once. It initialises the SDK on the first load
 * and routes the SDK's events to the one listener registered for each placement.
 */
class LorlevikRewardedVideoUnityAdsManager {

    interface UnityAdsManagerListener {
        void onUnityAdsReady(String placementId);

        void onUnityAdsStart(String placementId);

        void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

        void onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend error, String message);

        void onUnityAdsClick(String placementId);
    }

    private static final LorlevikRewardedVideoUnityAdsManager sInstance = new LorlevikRewardedVideoUnityAdsManager();

    /** One listener per placement: a new adapter for a placement replaces the old one. */
    private final Map<String, UnityAdsManagerListener> mListeners = new HashMap<>();

    private LorlevikRewardedVideoUnityAdsManager() {
    }

    static LorlevikRewardedVideoUnityAdsManager getInstance() {
        return sInstance;
    }

    synchronized void addListener(String placementId, UnityAdsManagerListener listener) {
        mListeners.put(placementId, listener);
    }

    /**
     * A placement that is already ready is reported ready at once, since the SDK reports it only
     * when its load ends.
     */
    void load(String gameId, String placementId, Boolean testMode, Boolean debugMode, Activity activity) {
        if (activity == null) {
            listenerFor(placementId).onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend.NO_ACTIVITY, "no activity");
            return;
        }
        synchronized (this) {
            if (!UnityAds.isInitialized()) {
                UnityAds.setDebugMode(Boolean.TRUE.equals(debugMode));
                UnityAds.initialize(activity, gameId, mSdkListener, Boolean.TRUE.equals(testMode));
            }
        }
        if (UnityAds.isReady(placementId)) {
            listenerFor(placementId).onUnityAdsReady(placementId);
        } else {
            UnityAds.load(placementId);
        }
    }

    /** A placement that is not ready fails with SHOW_ERROR, reported by the SDK. */
    void show(String placementId, Activity activity) {
        UnityAds.show(activity, placementId);
    }

    String getSdkVersion() {
        return UnityAds.getVersion();
    }

    /** Every placement that is loaded or shown has one: its adapter registers before it loads. */
    private synchronized UnityAdsManagerListener listenerFor(String placementId) {
        return mListeners.get(placementId);
    }

    private final UnityAds.Listener mSdkListener = new UnityAds.Listener() {
        @Override
        public void onUnityAdsReady(String placementId) {
            listenerFor(placementId).onUnityAdsReady(placementId);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            listenerFor(placementId).onUnityAdsStart(placementId);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            listenerFor(placementId).onUnityAdsFinish(placementId, result);
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            listenerFor(placementId).onUnityAdsClick(placementId);
        }

        /** Only the placement's own adapter hears the error. */
        @Override
        public void onUnityAdsError(String placementId, UnityAds.UnityAdsError error, String message) {
            listenerFor(placementId).onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend.valueOf(error.name()), message);
        }
    };
}
