// Stand-in for the AppLovin SDK (no ads are shown): one loaded rewarded ad.
package com.applovin.sdk;

public interface AppLovinAd {
}
