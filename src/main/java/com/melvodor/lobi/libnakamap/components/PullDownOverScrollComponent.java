package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.lobi.sdk.chat.R;

/**
 * The list header that a pull-down reveals: "pull to refresh" and the last update time. It has no
 * height until the list is pulled down.
 */
public class PullDownOverScrollComponent extends LinearLayout {
    private final TextView mUpdateTextView;

    public PullDownOverScrollComponent(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        TextView pull = new TextView(context);
        pull.setText(R.string.lobi_pull_down_to_refresh);
        addView(pull);
        mUpdateTextView = new TextView(context);
        addView(mUpdateTextView);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
    }

    public TextView getUpdateTextView() {
        return mUpdateTextView;
    }

    /** A list measures a header whose height is 0 as wrap-content: the pulled height is the only one. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY));
    }

    void setPullHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }
}
