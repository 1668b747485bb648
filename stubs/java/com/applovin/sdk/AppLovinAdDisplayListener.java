// Stand-in for the AppLovin SDK (no ads are shown): the ad was opened or closed.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
