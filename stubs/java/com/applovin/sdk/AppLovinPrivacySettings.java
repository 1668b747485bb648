// Stand-in for the AppLovin SDK (no ads are shown): the process-wide privacy flags, kept as set.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /** Null until set. */
    public static Boolean hasUserConsent;
    public static Boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
        isAgeRestrictedUser = restricted;
    }
}
