package jp.lorlevik.fluctsdk.nativead;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewabilityUrls {
    /**
     * insert inview_ratio into the given url list.
     */
    static List<String> withInviewRatio(final List<String> viewabilityUrls,
                                        final float inviewRatio) {
        // One decimal with a point on every device locale, so 0.75f gives "0.8".
        return replaceInEach(
                viewabilityUrls,
                "${inview_ratio}",
                String.format(Locale.ROOT, "%.1f", inviewRatio));
    }

    /**
     * replace template string in each url.
     */
    private static List<String> replaceInEach(final List<String> urls, final String template,
                                              final String value) {
        // withInviewRatio always passes a non-null value. With null, the input list itself is
        // returned rather than a new one.
        if (value != null) {
            final List<String> replaced = new ArrayList<String>();
            for (final String url : urls) {
                replaced.add(url.replace(template, value));
            }
            return replaced;
        }
        return urls;
    }
}
