// Stand-in for the maio SDK (no ads are shown), designed from LorlevikRewardedVideoMaioManager's
// needs. Every callback runs on the main thread, posted. init keeps the listener;
// load(zone) fetches stock: zone "fail" has none (onFailed(AD_STOCK_OUT)), any other zone gets one
// ad (onChangedCanShow(zone, true)). Showing a zone with stock uses it up and runs:
// onChangedCanShow(zone, false), onOpenAd, onStartedAd, onFinishedAd(30, not skipped, 30), onClosedAd;
// in zone "skip" the user skips it: onFinishedAd(10, skipped, 30). Without stock it runs onFailed(VIDEO).
package com.example.maio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class MaioAds {
    /** The zone that has no stock. */
    public static final String FAIL_ZONE = "fail";
    /** The zone whose videos the user skips after 10 seconds. */
    public static final String SKIP_ZONE = "skip";
    /** The length of every video, in seconds. */
    public static final int DURATION = 30;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> stock = new HashSet<String>();
    private static MaioAdsListener listener;

    public static void setTestMode(boolean testMode) {
    }

    public static synchronized void init(Activity activity, String mediaId, MaioAdsListener listener) {
        MaioAds.listener = listener;
    }

    public static synchronized boolean canShow(String zoneId) {
        return stock.contains(zoneId);
    }

    public static synchronized void load(final String zoneId) {
        final MaioAdsListener to = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (FAIL_ZONE.equals(zoneId)) {
                    to.onFailed(FailNotificationReason.AD_STOCK_OUT, zoneId);
                    return;
                }
                synchronized (MaioAds.class) {
                    stock.add(zoneId);
                }
                to.onChangedCanShow(zoneId, true);
            }
        });
    }

    public static synchronized void show(final String zoneId) {
        final MaioAdsListener to = listener;
        final boolean shown = stock.remove(zoneId);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    to.onFailed(FailNotificationReason.VIDEO, zoneId);
                    return;
                }
                to.onChangedCanShow(zoneId, false);
                to.onOpenAd(zoneId);
                to.onStartedAd(zoneId);
                boolean skipped = SKIP_ZONE.equals(zoneId);
                to.onFinishedAd(skipped ? 10 : DURATION, skipped, DURATION, zoneId);
                to.onClosedAd(zoneId);
            }
        });
    }

    public static String getSdkVersion() {
        return "stand-in-1.0";
    }
}
