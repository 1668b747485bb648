/*
 * Uploads log events held in a LogEventStore as an AsyncTask, with one POST per endpoint.
 * doInBackground walks the store's endpoints and sends each endpoint's stored events as one JSON
 * array built by buildJsonBody. It deletes those events by id only after a 200 response. The first
 * empty endpoint or failed send ends the run and leaves the remaining events in the store. Every
 * exit path calls the optional Callback once on the background thread, so the listener should be
 * set before the task is executed.
 */
package jp.lorlevik.fluctsdk.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.nativead.DeviceInfo;
import jp.lorlevik.fluctsdk.media.HttpClient;
import jp.lorlevik.fluctsdk.media.HttpMethod;
import jp.lorlevik.fluctsdk.media.HttpRequest;
import jp.lorlevik.fluctsdk.media.HttpResponse;

/**
 * tries to send LogEvents stacked on the device
 */
class LogSender extends AsyncTask<Void, Void, Void> {
    private static final String TAG = LogSender.class.getSimpleName();

    private final LogEventStore logStore;
    /**
     * Held weakly so the task does not keep the Context alive; it is only used to refresh the user
     * agent and may already be cleared when the task runs.
     */
    private final WeakReference<Context> contextRef;

    @Nullable
    private Callback listener;

    LogSender(@NonNull final LogEventStore store, @Nullable final Context context) {
        logStore = store;
        contextRef = new WeakReference<>(context);
    }

    void setListener(@Nullable final Callback listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final List<String> endpoints = logStore.getEndpoints();
        // No endpoints means nothing to send, but the listener is still told the run finished.
        if (endpoints.isEmpty()) {
            if (listener != null) {
                listener.onFinished();
            }
            return null;
        }
        for (final String endpoint : endpoints) {
            final List<LogEventStore.StoredEvent> events = logStore.getEvents(endpoint);
            // An endpoint with no events ends the whole run here, so endpoints listed after it are
            // not tried in this run.
            if (events.isEmpty()) {
                if (listener != null) {
                    listener.onFinished();
                }
                return null;
            }
            final HttpResponse response = postLogEvents(endpoint, events);
            // Events are deleted only after a confirmed success, so a failed or dropped request
            // leaves them stored for a later run.
            if (isSuccess(response)) {
                LorlevikInternalLog.d(TAG, "Succeeded to send " + events.size() + " LogEvents " +
                        "to " + endpoint);
                deleteSent(events);
            } else {
                LorlevikInternalLog.d(TAG, "failed to send LogEvents");
                if (listener != null) {
                    listener.onFinished();
                }
                return null;
            }
        }
        if (listener != null) {
            listener.onFinished();
        }
        return null;
    }

    private HttpResponse postLogEvents(final String endpoint, final List<LogEventStore.StoredEvent> events) {
        HttpResponse response = null;

        try {
            final Context context = contextRef.get();
            // initUserAgent is only called on API 17 and up with a live Context; otherwise the
            // header uses whatever getUserAgent already returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && context != null) {
                DeviceInfo.initUserAgent(context);
            }
            final HttpRequest request = new HttpRequest.Builder(endpoint)
                    .setMethod(HttpMethod.POST)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", DeviceInfo.getUserAgent())
                    .setBody(buildJsonBody(events))
                    .build();

            final HttpClient client = new HttpClient();
            // An IOException from building or executing the request leaves response null, which
            // isSuccess treats as a failure.
            response = client.execute(request);
        } catch (IOException e) {
            // do nothing
        }
        return response;
    }

    private void deleteSent(final List<LogEventStore.StoredEvent> events) {
        for (final LogEventStore.StoredEvent item : events) {
            logStore.delete(item.id);
        }
    }

    boolean isSuccess(@Nullable final HttpResponse response) {
        // Only status 200 counts as success, so any other code, even another 2xx, stops the run
        // without deleting.
        return response != null && response.getStatusCode() == 200;
    }

    /**
     * builds a json as a string to post logs
     */
    @NonNull
    String buildJsonBody(@NonNull final List<LogEventStore.StoredEvent> storedLogs) {
        // Joins the already serialized event JSON strings without parsing them, e.g. events
        // {"a":1} and {"b":2} become [{"a":1},{"b":2}], and an empty list gives [].
        final StringBuilder json = new StringBuilder();
        boolean isFirst = true;

        json.append("[");
        for (final LogEventStore.StoredEvent event : storedLogs) {
            if (isFirst) {
                isFirst = false;
            } else {
                json.append(",");
            }
            json.append(event.eventJson);
        }
        json.append("]");

        return json.toString();
    }

    /**
     * Called once at the end of every doInBackground run, whether or not anything was sent, on the
     * background thread.
     */
    interface Callback {
        void onFinished();
    }
}
