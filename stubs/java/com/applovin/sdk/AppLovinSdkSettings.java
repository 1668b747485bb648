// Stand-in for the AppLovin SDK (no ads are shown): the switches an SDK instance is made with.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public boolean testAdsEnabled;
    public boolean verboseLogging;

    public void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}
