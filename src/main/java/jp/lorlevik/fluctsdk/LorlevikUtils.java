package jp.lorlevik.fluctsdk;

import android.text.TextUtils;
import android.view.View;

import java.util.List;

/**
 * Small helpers shared by the SDK's packages.
 */
public final class LorlevikUtils {
    private LorlevikUtils() {
    }

    /** Joins the items with the separator: ["a", "b"] and "," give "a,b". */
    public static String join(String separator, List<String> items) {
        return TextUtils.join(separator, items);
    }

    /** True when the view is not attached to a window. */
    public static boolean isDetached(View view) {
        return view.getWindowToken() == null;
    }

    public static boolean objectsEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
