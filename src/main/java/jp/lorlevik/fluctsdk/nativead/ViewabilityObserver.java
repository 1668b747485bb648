/*
 * Reports when one view moves into or out of the viewport, using separate enter and leave
 * thresholds so small scrolls do not flip the state. Once the view has a window, a pre-draw
 * listener on the content view starts a 100 ms polling loop on the handler. Detaching or an
 * invisible window stops the loop, and the next draw restarts it. Each poll measures the visible
 * area and calls the listener only on a change; clear() ends observation for good.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;

public class ViewabilityObserver {
    public static final String TAG = ViewabilityObserver.class.getSimpleName();

    public enum ViewPosition {
        INVIEW, OUTVIEW
    }

    public static class RatioThresholds {
        final float inviewRatio;
        final float outviewRatio;

        public RatioThresholds(float inviewRatio, float outviewRatio) {
            this.inviewRatio = inviewRatio;
            this.outviewRatio = outviewRatio;
        }
    }

    public interface StateListener {
        void onViewPositionChanged(ViewPosition position);
    }

    /**
     * Held weakly so the observer never keeps the view alive; once it is collected, the next poll
     * clears the observer.
     */
    private final WeakReference<View> viewRef;
    private final Handler handler;
    private final RatioThresholds threshold;
    private final ViewportChecker checker;
    private final ViewabilityCheckTask checkTask;
    private final StateListener listener;
    private WeakReference<ViewTreeObserver> observedWindowRef;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private ObserverState state;
    /**
     * Starts OUTVIEW, so the first change reported is INVIEW.
     */
    private ViewPosition viewPosition = ViewPosition.OUTVIEW;


    public ViewabilityObserver(final View view, RatioThresholds threshold, StateListener listener) {
        // new Handler() binds to the constructing thread's looper, so this needs a looper thread
        // and the checks run on it.
        this(view, threshold, new ViewportChecker(), new Handler(), listener);
    }

    @VisibleForTesting
    ViewabilityObserver(final View view, RatioThresholds threshold, ViewportChecker checker, Handler handler, StateListener listener) {
        this.listener = listener;

        viewRef = new WeakReference<>(view);
        this.threshold = threshold;
        this.checker = checker;

        this.checkTask = new ViewabilityCheckTask();
        this.handler = handler;
        this.observedWindowRef = new WeakReference<>(null);
        this.state = ObserverState.STOP;

        // A null view gets no listeners, so the observer never starts.
        if (view != null) {
            attachListeners(view.getContext(), view);
        }
    }

    ViewPosition getViewPosition() {
        return viewPosition;
    }

    @VisibleForTesting
    void attachListeners(Context context, final View view) {
        // Once a tree observer is held, later calls return early and add no listeners twice.
        if (observedWindowRef.get() != null) {
            return;
        }

        View contentView = DeviceInfo.findContentView(context, view);
        if (contentView == null) {
            return;
        }

        ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
        observedWindowRef = new WeakReference<>(viewTreeObserver);
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Starts only from STOP and only when the view is attached to a window; returning
                // true never cancels the draw.
                if (state != ObserverState.CLEARED
                        && state != ObserverState.STARTED
                        && view.getWindowToken() != null) {

                    LorlevikInternalLog.d(TAG,"Start ViewabilityObserver: instance %d", ViewabilityObserver.this.hashCode());
                    state = ObserverState.STARTED;
                    // The first check runs 100 ms after the draw that started observation.
                    handler.postDelayed(checkTask, 100);
                }
                return true;
            }
        };
        viewTreeObserver.addOnPreDrawListener(preDrawListener);

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LorlevikInternalLog.d(TAG,"Detached from window. Stop ViewabilityObserver: instance %d", ViewabilityObserver.this.hashCode());
                // Only the state changes; the pending check then sees STOP and ends the loop
                // without reposting.
                state = ObserverState.STOP;
            }
        });
    }

    public void clear() {
        LorlevikInternalLog.d(TAG,"Clear ViewabilityObserver: instance %d", hashCode());
        // CLEARED is never left. The pre-draw listener is removed, so it no longer runs each frame
        // or holds the view and this observer.
        state = ObserverState.CLEARED;
        ViewTreeObserver viewTreeObserver = observedWindowRef.get();
        // A dead ViewTreeObserver cannot be changed, so removal is skipped; the pending check is
        // cancelled either way.
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(preDrawListener);
        }
        observedWindowRef.clear();
        handler.removeCallbacks(checkTask);
    }

    class ViewabilityCheckTask implements Runnable {
        @Override
        public void run() {
            LorlevikInternalLog.v(TAG, "ViewabilityObserver running: instance %d", ViewabilityObserver.this.hashCode());
            // Returning without reposting is what stops polling.
            if (state == ObserverState.STOP || state == ObserverState.CLEARED) {
                return;
            }

            View view = viewRef.get();
            if (view == null) {
                clear();
            } else if (view.getWindowVisibility() != View.VISIBLE) {
                LorlevikInternalLog.d(TAG,"window became invisible. Stop ViewabilityObserver: instance %d", ViewabilityObserver.this.hashCode());
                // An invisible window stops polling until a later pre-draw restarts it.
                state = ObserverState.STOP;
            } else {
                checkViewability(view);
                handler.postDelayed(this, 100);
            }
        }

        @VisibleForTesting
        void checkViewability(View view) {
            final float inviewRatio = threshold.inviewRatio;
            // Leaving is judged against 1 - outviewRatio. With inviewRatio 0.5 and outviewRatio
            // 0.7, the view turns INVIEW at 50% visible and turns OUTVIEW only below 30% visible.
            final float outviewRatio = 1.0f - threshold.outviewRatio;

            if (viewPosition == ViewPosition.OUTVIEW && checker.isViewable(view, inviewRatio)) {
                viewPosition = ViewPosition.INVIEW;
                listener.onViewPositionChanged(ViewPosition.INVIEW);
            } else if (viewPosition == ViewPosition.INVIEW && !checker.isViewable(view, outviewRatio)) {
                viewPosition = ViewPosition.OUTVIEW;
                listener.onViewPositionChanged(ViewPosition.OUTVIEW);
            }
        }
    }

    static class ViewportChecker {
        private Rect visibleRect;
        ViewportChecker() {
            visibleRect = new Rect();
        }

        boolean isViewable(View targetView, float ratio) {
            // A null, hidden or detached view is never viewable.
            if (targetView == null ||
                    targetView.getVisibility() != View.VISIBLE ||
                    LorlevikUtils.isDetached(targetView)) {
                return false;
            }

            if (!targetView.getGlobalVisibleRect(visibleRect)) {
                return false;
            }
            // Areas are multiplied as long so that large views cannot overflow an int. Example: a
            // 100×200 view showing 100×120 has 12000 ≥ 0.5 × 20000, so it is viewable at ratio
            // 0.5.
            long visibleArea = visibleRect.width() * (long)visibleRect.height();
            long totalArea = targetView.getWidth() * (long)targetView.getHeight();
            // A zero-size view would otherwise pass every ratio, since 0 ≥ ratio × 0.
            if (totalArea <= 0) {
                return false;
            }

            return visibleArea >= ratio * totalArea;
        }
    }

    @VisibleForTesting
    enum ObserverState {
        STOP, STARTED, CLEARED
    }
}
