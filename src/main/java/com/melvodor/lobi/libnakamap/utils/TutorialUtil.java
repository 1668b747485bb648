package com.melvodor.lobi.libnakamap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvodor.lobi.sdk.LobiCore;

/**
 * Which tutorial hints were shown, kept in the app's preferences. "For new user" flags are kept
 * apart from the plain ones.
 */
public class TutorialUtil {
    private static final String NEW_USER = "new_user:";

    public static boolean getIsShown(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void setIsShown(String key) {
        preferences().edit().putBoolean(key, true).apply();
    }

    public static boolean getIsShownForNewUser(String key) {
        return preferences().getBoolean(NEW_USER + key, false);
    }

    public static void setIsShownForNewUser(String key) {
        preferences().edit().putBoolean(NEW_USER + key, true).apply();
    }

    /** The preferences of the context that LobiCore was set up with. */
    private static SharedPreferences preferences() {
        return LobiCore.sharedInstance().getContext().getSharedPreferences("lobi_tutorial", Context.MODE_PRIVATE);
    }
}
