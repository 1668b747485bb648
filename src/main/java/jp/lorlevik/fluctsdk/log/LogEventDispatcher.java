/*
 * Process-wide entry point that stores log events and later starts a LogSender to flush them.
 * Non-crash events get device info and are saved on an AsyncTask; crash events are saved directly
 * on the calling thread. Each dispatch schedules a flush on the main looper 20 seconds later, and
 * a non-null mainHandler marks a flush as pending, so repeated dispatches don't stack flushes.
 */
package jp.lorlevik.fluctsdk.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.database.DatabaseAccessor;

public class LogEventDispatcher {
    private static LogEventDispatcher instance = null;
    /**
     * Null means no flush is pending; it is read and written only under the class lock.
     */
    private static Handler mainHandler;
    private final WeakReference<Context> contextRef;
    private LogEventStore store;

    private LogEventDispatcher(Context context) {
        DatabaseAccessor accessor = new DatabaseAccessor(new LogDatabaseHelper(context));
        contextRef = new WeakReference<>(context);
        store = new LogEventStore(accessor);
    }

    @NonNull
    public static LogEventDispatcher getInstance(@NonNull Context context) {
        // Later calls ignore their context and return the first instance.
        if (instance == null) {
            instance = new LogEventDispatcher(context);
        }
        return instance;
    }

    public void dispatch(final LogEvent logEvent) {
        // Crash events skip fillDeviceInfo, so they are stored with the device fields the builder
        // left, and they are written before this call returns.
        if (logEvent.isCrash()) {
            store.save(logEvent);
        } else {
            new SendLogTask(store).execute(logEvent);
        }
        scheduleFlush();
    }

    private void scheduleFlush() {
        synchronized (LogEventDispatcher.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
                FlushRunnable flushRunnable = new FlushRunnable();
                // 20,000 ms is 20 seconds.
                mainHandler.postDelayed(flushRunnable, 20_000);
            }
        }
    }

    class FlushListener implements LogSender.Callback {
        @Override
        public void onFinished() {
            // Clears the pending flag and then reschedules only while rows remain, so flushing
            // repeats until the table is empty. The flag is cleared under scheduleFlush's lock.
            synchronized (LogEventDispatcher.class) {
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler = null;
            }
            if (store.count() > 0) {
                scheduleFlush();
            }
        }
    }

    class FlushRunnable implements Runnable {
        @Override
        public void run() {
            // The context may already be collected here, so LogSender can receive null.
            LogSender logSender = new LogSender(store, contextRef.get());
            logSender.setListener(new FlushListener());
            logSender.execute();
        }
    }

}
