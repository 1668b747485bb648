package jp.lorlevik.fluctsdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's logcat output, under the tag "Lorlevik" followed by the caller's tag. A message is
 * formatted only when arguments are given, so a message holding '%' (an encoded URL) is logged as
 * it is.
 */
public final class LorlevikInternalLog {
    private static final String PREFIX = "Lorlevik.";
    private static final int CHUNK = 4000;

    private LorlevikInternalLog() {
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.ROOT, message, args);
    }

    public static void v(String tag, String message, Object... args) {
        Log.v(PREFIX + tag, format(message, args));
    }

    public static void d(String tag, String message, Object... args) {
        Log.d(PREFIX + tag, format(message, args));
    }

    /** Logs a long text in logcat-sized chunks. */
    public static void dLarge(String tag, String message) {
        for (int i = 0; i < message.length(); i += CHUNK) {
            Log.d(PREFIX + tag, message.substring(i, Math.min(message.length(), i + CHUNK)));
        }
    }

    public static void i(String tag, String message) {
        Log.i(PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(PREFIX + tag, message);
    }

    public static void w(String tag, Throwable throwable) {
        Log.w(PREFIX + tag, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(PREFIX + tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }
}
