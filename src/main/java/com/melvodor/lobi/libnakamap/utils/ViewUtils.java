/*
 * Small view helpers that turn off a list's overscroll edge effect and find a descendant view by
 * id.
 */
package com.melvodor.lobi.libnakamap.utils;

import android.view.View;
import android.widget.ListView;

public class ViewUtils {

    public static void hideOverscrollEdge(ListView listView) {
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static View findViewById(View view, int id) {
        return view.findViewById(id);
    }
}
