// Stand-in for the Tapjoy SDK (no ads are shown): a limited connect that succeeds for any non-empty
// SDK key (reported on the main thread, posted), and placements made for it.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Tapjoy {
    private static volatile boolean connected;

    public static boolean isLimitedConnected() {
        return connected;
    }

    /** False, with no callback, for an empty SDK key. */
    public static boolean limitedConnect(Context context, String sdkKey, final TJConnectListener listener) {
        if (sdkKey == null || sdkKey.isEmpty()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setActivity(Activity current) {
    }

    public static TJPlacement getLimitedPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }
}
