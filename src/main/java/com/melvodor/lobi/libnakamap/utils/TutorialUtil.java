package com.melvodor.lobi.libnakamap.utils;

import android.content.Context;
import android.content.SharedPreferences;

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

    /** The preferences of the context that LobiCore was set up with (looked up by name until LobiCore is joined). */
    private static SharedPreferences preferences() {
        try {
            Class<?> core = Class.forName("com.melvodor.lobi.sdk.LobiCore");
            Object instance = core.getMethod("sharedInstance").invoke(null);
            Context context = (Context) core.getMethod("getContext").invoke(instance);
            return context.getSharedPreferences("lobi_tutorial", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LobiCore is not set up", e);
        }
    }
}
