/*
 * Forwards each text change to one optional listener, together with this view, after the platform
 * has handled the change, so a shared listener can tell which field changed.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that tells one listener of each text change, with itself.
 */
public class UIEditText extends EditText {

    public interface OnTextChangedListener {
        void onTextChanged(UIEditText v, CharSequence s, int start, int lengthBefore, int lengthAfter);
    }

    private OnTextChangedListener mListener;

    public UIEditText(Context context) {
        super(context);
    }

    public UIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        // Setting a listener replaces the previous one, and null stops the forwarding.
        mListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (mListener != null) {
            // Passes the new text, the change start, and the replaced and inserted lengths exactly
            // as the platform gave them.
            mListener.onTextChanged(this, text, start, lengthBefore, lengthAfter);
        }
    }
}
