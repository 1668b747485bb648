/*
 * Wraps a single-line text field that fills the box's width and has a search hint and the
 * keyboard's search action. Callers reach the field through getEditText to read input or attach
 * listeners.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.melvodor.lobi.sdk.chat.R;

/**
 * A search field.
 */
public class SearchBox extends LinearLayout {
    private final UIEditText mEditText;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new UIEditText(context);
        mEditText.setHint(R.string.lobi_search);
        mEditText.setSingleLine(true);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public UIEditText getEditText() {
        return mEditText;
    }
}
