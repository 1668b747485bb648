// Stand-in for the AppLovin SDK's rewarded video (no ad is shown). Every callback runs on the main
// thread, posted. A preload of zone "fail" gets no fill (failedToReceiveAd(204)); any other zone gets
// an ad. Showing the ad uses it up and runs: adDisplayed, videoPlaybackBegan,
// videoPlaybackEnded(100%, fully watched), userRewardVerified, adHidden.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

public class AppLovinIncentivizedInterstitial {
    /** The zone whose preloads get no fill. */
    public static final String FAIL_ZONE = "fail";
    public static final int NO_FILL = 204;

    private final String zoneId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd ad;

    public AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (FAIL_ZONE.equals(zoneId)) {
                    listener.failedToReceiveAd(NO_FILL);
                    return;
                }
                if (ad == null) {
                    ad = new AppLovinAd() {
                    };
                }
                listener.adReceived(ad);
            }
        });
    }

    /** Without a loaded ad nothing is shown and no callback runs. */
    public void show(Context context, final AppLovinAdRewardListener reward, final AppLovinAdVideoPlaybackListener playback,
                     final AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        final AppLovinAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        main.post(new Runnable() {
            @Override
            public void run() {
                display.adDisplayed(shown);
                playback.videoPlaybackBegan(shown);
                playback.videoPlaybackEnded(shown, 100.0, true);
                reward.userRewardVerified(shown, Collections.<String, String>emptyMap());
                display.adHidden(shown);
            }
        });
    }
}
