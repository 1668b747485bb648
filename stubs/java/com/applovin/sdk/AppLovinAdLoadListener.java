// Stand-in for the AppLovin SDK (no ads are shown): the result of a preload.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
