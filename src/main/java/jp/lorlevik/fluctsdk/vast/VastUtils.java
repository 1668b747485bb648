/*
 * Static helpers that parse VAST attribute text and filter media-file elements, plus a generic
 * list merge used by VastAdBuilder.merge. Time offsets are clock strings parsed against the UTC
 * epoch, and percentage sizes are scaled against a reference value. DOM elements are kept only
 * when their attributes match. Bad text falls back to null or to a default supplied by the caller.
 */
package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.lorlevik.fluctsdk.internal.vast.model.MediaFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VastUtils<T> {

    @Nullable
    public static Float parseFloat(@Nullable String time) {
        try {
            // Float.parseFloat throws on null or non-numeric text, and the catch turns both cases
            // into null.
            return Float.parseFloat(time);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static int parseTimeOffset(@Nullable String time, final int defaultValue) {
        if (time == null) {
            return defaultValue;
        }

        String format = null;
        // Only lengths 8 and 11 are accepted; "1:30" returns the default.
        if (time.length() == "HH:mm:ss".length()) {
            format = "yyyy-MM-dd HH:mm:ss";
        } else if (time.length() == "HH:mm:ss.SS".length()) {
            format = "yyyy-MM-dd HH:mm:ss.SS";
        } else {
            return defaultValue;
        }
        // Parsing against the epoch date in UTC makes the millisecond value equal the offset, so
        // "00:01:30" gives 90000.
        final String dateFormat = "1970-01-01 " + time;
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final DateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(calendar.getTimeZone());
        try {
            Date date = formatter.parse(dateFormat);
            return (int) date.getTime();
        } catch (final ParseException exception) {
            return defaultValue;
        }
    }

    public static int parseSize(@Nullable String size, final int reference, final int defaultValue) {
        if (size == null) {
            return defaultValue;
        }
        if (!size.endsWith("%")) {
            return parseTimeOffset(size, defaultValue);
        }
        Float fval = VastUtils.parseFloat(size.substring(0, size.length() - 1));
        if (fval == null) {
            return defaultValue;
        }
        // "50%" with reference 30000 gives 15000, and "12.5%" of 10 is 1.25, which rounds to 1.
        return (int) Math.round((double) fval * reference / 100.0);
    }

    public static List<MediaFile> filterByDeliveryAndType(NodeList elements,
                                                          @NonNull String delivery,
                                                          @NonNull String type) {
        List<MediaFile> filtered = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            final Element e = (Element) elements.item(i);
            String deliv = e.getAttribute("delivery");
            String mime = e.getAttribute("type");
            if (!delivery.equals(deliv)) {
                continue;
            }
            // The type only has to end with the given text, so "mp4" accepts "video/mp4".
            if (mime != null && mime.endsWith(type)) {
                filtered.add(new MediaFile(e));
            }
        }
        return filtered;
    }

    public static List<MediaFile> filterVpaidScripts(NodeList elements) {
        List<MediaFile> filtered = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            final Element e = (Element) elements.item(i);
            String framework = e.getAttribute("apiFramework");
            String type = e.getAttribute("type");
            // For example, apiFramework "VPAID" with type "application/javascript" is kept, but
            // "vpaid" is not.
            if ("VPAID".equals(framework) && type != null && type.endsWith("/javascript")) {
                filtered.add(new MediaFile(e));
            }
        }
        return filtered;
    }

    /**
     * Returns a new list with first's items followed by second's; a null input counts as empty.
     */
    public List<T> mergeLists(@Nullable List<T> first, @Nullable List<T> second) {
        final List<T> merged = new ArrayList<>();
        if (first != null) {
            merged.addAll(first);
        }
        if (second != null) {
            merged.addAll(second);
        }
        return merged;
    }
}
