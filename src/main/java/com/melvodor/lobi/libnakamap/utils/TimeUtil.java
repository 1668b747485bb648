package com.melvodor.lobi.libnakamap.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the lists show them.
 */
public class TimeUtil {

    /** "HH:mm", e.g. for the last update of a list. */
    public static String getShortTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.JAPAN).format(new Date(millis));
    }

    /** "yyyy/MM/dd HH:mm", e.g. for a group's last chat. */
    public static String getLongTime(long millis) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(new Date(millis));
    }

    public static boolean isElapsedTime(Date since, long millis) {
        return System.currentTimeMillis() - since.getTime() >= millis;
    }
}
