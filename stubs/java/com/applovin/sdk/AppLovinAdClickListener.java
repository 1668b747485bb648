// Stand-in for the AppLovin SDK (no ads are shown): the ad was clicked.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
