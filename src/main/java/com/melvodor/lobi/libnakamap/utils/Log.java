/*
 * Forwards each SDK log line, tag and message unchanged, to android.util.Log at verbose, info or
 * warning level, holding no state.
 */
package com.melvodor.lobi.libnakamap.utils;

/**
 * The SDK's log, written to android.util.Log.
 */
public final class Log {
    private Log() {}

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
