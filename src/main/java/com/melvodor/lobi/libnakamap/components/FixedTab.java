/*
 * Turns each child inflated from the layout into a tab. A tap marks that child alone as selected,
 * then passes its index to the listener if one is set. Calling setPosition directly changes the
 * selection without telling the listener.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A strip of tabs, one per child view; the current one is shown selected. A tap on a tab selects it
 * and tells the listener.
 */
public class FixedTab extends LinearLayout {

    public interface OnPositionChangeListener {
        void onPositionChange(int position);
    }

    private OnPositionChangeListener mListener;

    public FixedTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Click listeners are attached once, after inflation, so children added later get none.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPosition(position);
                    if (mListener != null) {
                        mListener.onPositionChange(position);
                    }
                }
            });
        }
    }

    public void setPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Selection is by index: a position outside the range leaves every tab unselected.
            getChildAt(i).setSelected(i == position);
        }
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        mListener = listener;
    }
}
