// Stand-in for the AppLovin SDK (no ads are shown): the switches an SDK instance is made with, taken
// and not kept, since nothing here reads them.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setTestAdsEnabled(boolean enabled) {
    }

    public void setVerboseLogging(boolean enabled) {
    }
}
