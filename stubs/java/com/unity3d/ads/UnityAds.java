// Stand-in for the Unity Ads SDK (no ads are shown); its calls are the few that
// LorlevikRewardedVideoUnityAdsManager makes. Every callback runs on the main thread, posted.
// initialize with a non-empty game id makes it ready for loads (an empty one leaves it
// uninitialised). load: before initialize, onUnityAdsError(NOT_INITIALIZED); for placement "fail",
// onUnityAdsError(NO_FILL); else onUnityAdsReady. Showing a ready placement uses its ad up and runs:
// onUnityAdsStart, onUnityAdsFinish(COMPLETED), or SKIPPED for placement "skip", whose videos the
// user skips; showing one that is not ready, or with no activity, runs onUnityAdsError(SHOW_ERROR).
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    /** The placement whose loads get no fill. */
    public static final String FAIL_PLACEMENT = "fail";
    /** The placement whose videos the user skips. */
    public static final String SKIP_PLACEMENT = "skip";

    public enum FinishState {
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        NO_FILL,
        SHOW_ERROR
    }

    /** What the stand-in reports; every placement id names the placement it concerns. */
    public interface Listener {
        void onUnityAdsReady(String placementId);

        void onUnityAdsStart(String placementId);

        void onUnityAdsFinish(String placementId, FinishState result);

        void onUnityAdsClick(String placementId);

        void onUnityAdsError(String placementId, UnityAdsError error, String message);
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> ready = new HashSet<String>();
    private static Listener listener;
    private static boolean initialized;

    public static synchronized void initialize(Activity activity, String gameId, Listener listener, boolean testMode) {
        UnityAds.listener = listener;
        initialized = gameId != null && !gameId.isEmpty();
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static synchronized boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static synchronized void load(final String placementId) {
        if (!initialized) {
            error(placementId, UnityAdsError.NOT_INITIALIZED, "not initialized");
        } else if (FAIL_PLACEMENT.equals(placementId)) {
            error(placementId, UnityAdsError.NO_FILL, "no fill");
        } else {
            final Listener to = listener;
            main.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (UnityAds.class) {
                        ready.add(placementId);
                    }
                    to.onUnityAdsReady(placementId);
                }
            });
        }
    }

    public static synchronized void show(Activity activity, final String placementId) {
        if (activity == null || !ready.remove(placementId)) {
            error(placementId, UnityAdsError.SHOW_ERROR, "placement not ready");
            return;
        }
        final Listener to = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                to.onUnityAdsStart(placementId);
                to.onUnityAdsFinish(placementId,
                        SKIP_PLACEMENT.equals(placementId) ? FinishState.SKIPPED : FinishState.COMPLETED);
            }
        });
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }

    private static void error(final String placementId, final UnityAdsError error, final String message) {
        final Listener to = listener;
        if (to == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                to.onUnityAdsError(placementId, error, message);
            }
        });
    }
}
