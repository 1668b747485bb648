/*
 * Provides one process-wide entry point for connecting the Tapjoy SDK in limited mode, so every
 * Tapjoy rewarded video instance goes through the same connection check. The public
 * connectIfNeeded wraps the caller's IConnectionListener in a TJConnectListener. It passes both to
 * the package-private overload, which skips connecting when Tapjoy is already connected.
 */
package jp.lorlevik.mediation;

import android.content.Context;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

public class LorlevikRewardedVideoTapjoyManager {
    private static final String TAG = "LorlevikRewardedVideoTapjoyManager";

    public interface IConnectionListener {
        @WorkerThread
        void onConnectSuccess(boolean connectionSkipped);

        @WorkerThread
        void onConnectFailure();
    }

    private static final LorlevikRewardedVideoTapjoyManager sInstance
            = new LorlevikRewardedVideoTapjoyManager();
    private LorlevikRewardedVideoTapjoyManager() {}

    public static LorlevikRewardedVideoTapjoyManager getInstance() {
        return sInstance;
    }

    public void connectIfNeeded(
            Context globalContext,
            String sdkKey,
            boolean debugMode,
            final IConnectionListener externalConnectionListener) {

        // Connections that actually run always report connectionSkipped as false.
        TJConnectListener sConnectListener = new TJConnectListener() {
            @Override
            @WorkerThread
            public void onConnectSuccess() {
                externalConnectionListener.onConnectSuccess(false);
            }

            @Override
            @WorkerThread
            public void onConnectFailure() {
                externalConnectionListener.onConnectFailure();
            }
        };

        connectIfNeeded(
                globalContext,
                sdkKey,
                debugMode,
                externalConnectionListener,
                sConnectListener
        );
    }

    @VisibleForTesting
    void connectIfNeeded(
            Context globalContext,
            String sdkKey,
            boolean debugMode,
            final IConnectionListener externalConnectionListener,
            TJConnectListener internalConnectionListener) {

        // debugMode can only turn Tapjoy debugging on; false leaves the current setting as it is.
        if (debugMode) {
            Tapjoy.setDebugEnabled(true);
        }

        // An existing connection is reported at once, on the calling thread, as success with
        // connectionSkipped true.
        if (Tapjoy.isLimitedConnected()) {
            logWarn("Connection skipped. Tapjoy is already connected.");
            externalConnectionListener.onConnectSuccess(true);
            return;
        }

        boolean result = Tapjoy.limitedConnect(
                globalContext,
                sdkKey,
                internalConnectionListener
        );

        // When limitedConnect returns false, the failure is reported synchronously here. Otherwise
        // the outcome is left to internalConnectionListener.
        if (!result) {
            externalConnectionListener.onConnectFailure();
        }
    }

    void logWarn(String msg) {
        LorlevikInternalLog.w(TAG, msg);
    }
}
