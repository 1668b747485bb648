// Stand-in for the AppLovin SDK (no ads are shown): one instance per SDK key.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    public static final String VERSION = "stand-in-1.0";

    private static final Map<String, AppLovinSdk> instances = new HashMap<String, AppLovinSdk>();

    private AppLovinSdk() {
    }

    /** The first call for a key makes its instance; later calls return it unchanged. */
    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }
}
