package com.melvodor.lobi.sdk.utils;

import android.content.Context;

/**
 * Text with emoticons for display. No emoticon set ships with the SDK, so the text is shown as it is.
 */
public class EmoticonUtil {

    public static CharSequence getEmoticonSpannedText(Context context, String text) {
        return text;
    }
}
