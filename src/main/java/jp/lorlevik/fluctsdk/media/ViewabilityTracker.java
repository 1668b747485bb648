/*
 * Watches a view through a ViewabilityObserver and calls ExposureListener.onTimeout once the view
 * has stayed in view for delayMillis without a break. An INVIEW event posts a delayed
 * ExposureTimeoutTask on the handler, and OUTVIEW removes it. When the task runs while the view is
 * still in view, it turns tracking off, clears the observer and notifies the listener. The flags
 * inView and trackingEnabled are shared by the state listener, the task, attach() and stop().
 */
package jp.lorlevik.fluctsdk.media;

import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.nativead.NativeAdResponse;
import jp.lorlevik.fluctsdk.nativead.ViewabilityObserver;

/**
 * A tracking util for inView/outView notice
 */
public class ViewabilityTracker {
    private static final String TAG = ViewabilityTracker.class.getSimpleName();

    private final ViewabilityObserver.RatioThresholds trackingConfig;
    private final int delayMillis;
    private final Handler handler;
    private final ExposureListener listener;

    /**
     * Builds a new viewability tracker
     *
     * @param view the watching view
     * @param tracking the tracking configuration
     * @param listener listener event notification subscrber
     */
    public ViewabilityTracker(@NonNull View view, @NonNull NativeAdResponse.ImpressionTrigger tracking, @NonNull ExposureListener listener) {
        // The same viewable pixel ratio is passed as both thresholds; new Handler() binds to the
        // calling thread's Looper, so the timeout runs on that thread.
        this(view,
                // the tracking params settings
                new ViewabilityObserver.RatioThresholds(tracking.getViewablePixelRatio(), tracking.getViewablePixelRatio()),
                tracking.getViewableDelayMillis(),
                new Handler(),
                listener);
    }

    @VisibleForTesting
    ViewabilityTracker(@NonNull View view, @NonNull ViewabilityObserver.RatioThresholds thresholds,
                       int delayMillis, Handler handler, ExposureListener listener) {
        // viewListener is set by a field initializer, and field initializers run before the
        // constructor body, so it is already non-null here even though it is declared further
        // down.
        this.tracker = new ViewabilityObserver(view, thresholds, viewListener);
        this.trackingConfig = thresholds;
        this.delayMillis = delayMillis;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Moves tracking to another view with the same thresholds; after stop() or a fired timeout
     * this does nothing.
     */
    public void attach(@NonNull View view) {
        if (trackingEnabled) {
            tracker.clear();
            tracker = new ViewabilityObserver(view, trackingConfig, viewListener);
        }
    }

    /**
     * Stops the tracking
     */
    public void stop() {
        trackingEnabled = false;
        tracker.clear();
        handler.removeCallbacks(timeoutTask);
    }

    public interface ExposureListener {
        /**
         * Notifies the event
         *
         * The inView state continuously is kept with the trackingConfig
         */
        void onTimeout();

    }

    private ViewabilityObserver tracker;
    private final ViewStateListener viewListener = new ViewStateListener();
    private final ExposureTimeoutTask timeoutTask = new ExposureTimeoutTask();

    class ViewStateListener implements ViewabilityObserver.StateListener {
        @Override
        public void onViewPositionChanged(ViewabilityObserver.ViewPosition position) {
            // Each INVIEW posts a timeout; OUTVIEW drops the pending one, so only continuous
            // exposure counts.
            if (position == ViewabilityObserver.ViewPosition.INVIEW) {
                LorlevikInternalLog.d(TAG, "Became InView");
                inView = true;
                // Once tracking is off, INVIEW only updates the flag.
                if (trackingEnabled) {
                    scheduleTimeout();
                }
            } else {
                LorlevikInternalLog.d(TAG, "Became OutView");
                inView = false;
                handler.removeCallbacks(timeoutTask);
            }
        }
    }

    void scheduleTimeout() {
        // Repeated INVIEW events queue several copies of the same task; removeCallbacks on
        // OUTVIEW, or inside the task, drops every copy.
        handler.postDelayed(timeoutTask, delayMillis);
    }

    class ExposureTimeoutTask implements Runnable {
        @Override
        public void run() {
            if (inView) {
                // Turning tracking off first means later INVIEW events post nothing, so onTimeout
                // is called at most once per tracker.
                trackingEnabled = false;
                tracker.clear();
                handler.removeCallbacks(timeoutTask);
                listener.onTimeout();
            }
        }
    }

    private boolean inView = false;
    private boolean trackingEnabled = true;

}
