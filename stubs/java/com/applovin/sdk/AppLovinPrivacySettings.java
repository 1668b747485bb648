// Stand-in for the AppLovin SDK (no ads are shown): the process-wide privacy flags, taken and not kept,
// since nothing here reads them.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
    }

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
    }
}
