/*
 * Adds no behaviour to ViewPager; both constructors pass straight through, so it works as a plain
 * pager from code or from layout XML.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the group list pages.
 */
public class InterceptableViewPager extends ViewPager {

    public InterceptableViewPager(Context context) {
        super(context);
    }

    public InterceptableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
