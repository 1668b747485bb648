/*
 * Watches a list's touch events to drive a pull-down header. While the list sits at its top,
 * dragging down grows the header by half the finger's travel, and lifting the finger collapses it.
 * If the header had reached the configured refresh height at release, the spring-back listener is
 * told after the collapse. The pull-down listener hears every height change.
 */
package com.melvodor.lobi.libnakamap.components;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melvodor.lobi.sdk.chat.R;

/**
 * Pull-to-refresh for a list: dragging down from the top opens the pull-down header; letting go
 * past the header's full height springs back and asks for a refresh.
 */
public class ListOverScroller {

    public interface OnSpringBackListener {
        void onSpringBack();
    }

    public interface OnPullDownListener {
        void onPullDown(int scrollY);
    }

    private final PullDownOverScrollComponent mComponent;
    private OnSpringBackListener mSpringBackListener;
    private OnPullDownListener mPullDownListener;
    /**
     * -1 means no drag start has been recorded; it is reset after each release.
     */
    private float mStartY = -1;
    private int mScrollY;

    public ListOverScroller(final ListView listView, PullDownOverScrollComponent component) {
        mComponent = component;
        final int refreshHeight = listView.getResources().getDimensionPixelSize(R.dimen.lobi_pull_down_height);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean atTop = listView.getFirstVisiblePosition() == 0
                            && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
                    // When no start is recorded, or the list is scrolled away from its top, the
                    // start is moved to the current point. The pull then counts only the travel
                    // made after the top was reached.
                    if (mStartY < 0 || !atTop && mScrollY == 0) {
                        mStartY = event.getY();
                        break;
                    }
                    // Half the drag distance, never negative: a 300-pixel drag down sets a height
                    // of 150, and a drag upward keeps it at 0.
                    pullTo(Math.max(0, (int) (event.getY() - mStartY) / 2));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Read before pullTo(0) resets the height.
                    boolean refresh = mScrollY >= refreshHeight;
                    pullTo(0);
                    mStartY = -1;
                    if (refresh && mSpringBackListener != null) {
                        mSpringBackListener.onSpringBack();
                    }
                    break;
                default:
                    break;
                }
                // Returning false leaves the list its normal scrolling.
                return false;
            }
        });
    }

    private void pullTo(int scrollY) {
        if (scrollY == mScrollY) {
            return;
        }
        mScrollY = scrollY;
        mComponent.setPullHeight(scrollY);
        if (mPullDownListener != null) {
            mPullDownListener.onPullDown(scrollY);
        }
    }

    public void setOnSpringBackListener(OnSpringBackListener listener) {
        mSpringBackListener = listener;
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mPullDownListener = listener;
    }
}
