/*
 * Fires tracking URLs and retries failed ones with a growing delay. track() sends a GET with the
 * User-Agent header through a TrackingTask. When that task completes on the main thread,
 * createTask's callback either schedules a fresh task for the same request through a main-looper
 * Handler or, once retries end, reports the last outcome to the listener. trackUrls expands macros
 * in a VAST error's tracking URLs and tracks each one, but only for reportable errors.
 */
package jp.lorlevik.fluctsdk.media;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.nativead.DeviceInfo;
import jp.lorlevik.fluctsdk.vast.MacroReplacer;
import jp.lorlevik.fluctsdk.vast.VastError;

public class TrackingSender {
    private static final String TAG = TrackingSender.class.getSimpleName();

    private int maxRetryCount = 2;
    /**
     * One listener is shared by every URL this sender tracks. It hears only each URL's final
     * outcome, not the failed attempts before it.
     */
    private Listener listener;

    public void track(String url) {
        HttpRequest request = new HttpRequest.Builder(url)
                .addHeader("User-Agent", DeviceInfo.getUserAgent())
                .build();

        sendRequest(request);
    }

    private void sendRequest(final HttpRequest request) {
        LorlevikInternalLog.i(TAG, "tracking URL:" + request.getUrl().toString());

        // The first attempt goes through execute(), which on current Android runs AsyncTasks one
        // at a time on a serial executor.
        createTask(request, 0)
                .execute();
    }

    public void trackUrls(VastError vastError, List<String> trackingUrls, jp.lorlevik.fluctsdk.log.DeviceInfo macroParameters) {
        if (!vastError.errorCode.reportable) {
            return;
        }

        // Each URL gets its macros replaced from macroParameters and the error code before it is
        // sent.
        for (String trackingUrl : MacroReplacer.replaceAll(trackingUrls, macroParameters, vastError.errorCode)) {
            track(trackingUrl);
        }
    }
    /**
     * retries counts the attempts made before this task for the same URL.
     */
    private TrackingTask createTask(final HttpRequest request, final int retries) {
        TrackingTask task = new TrackingTask(request);
        task.setCallback(new TrackingTask.Callback() {
            @Override
            public void onComplete(@Nullable HttpResponse response, @Nullable Exception error) {
                // Counts this URL's attempts, so its first failure sees 1. With maxRetryCount 2,
                // each URL gets at most two retries, three attempts in total.
                final int retryCount = retries + 1;

                if (shouldRetry(response, retryCount)) {
                    LorlevikInternalLog.i(TAG, "[Retry] url:" + request.getUrl().toString());

                    long delayMilli = computeRetryDelay(retryCount);

                    // Posting to the main looper lets the delay pass without blocking a thread.
                    // The new task is then created and started on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createTask(request, retryCount)
                                    // run on the shared thread pool executor
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, delayMilli);
                } else if (listener != null) {
                    listener.onComplete(response, error);
                }
            }
        });
        return task;
    }

    long computeRetryDelay(int retryCount) {
        // Doubles with each retry: retryCount 1 gives 2000 ms and 2 gives 4000 ms. From retryCount
        // 5 on, the 32000 ms or more is capped at 30000 ms.
        return Math.min(30000L, (long) Math.pow(2, retryCount) * 1000L);
    }

    private boolean shouldRetry(@Nullable HttpResponse response, int retryCount) {
        // Retries after a missing response or any non-200 status while the count allows, so a 204
        // is retried just like a 500.
        return (response == null || response.getStatusCode() != 200)
                && retryCount <= maxRetryCount;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    static class TrackingTask extends AsyncTask<Void, Void, HttpResponse> {
        private final HttpRequest request;
        /**
         * Passed to HttpClient, which uses it for both the connect and the read timeout.
         */
        private int timeoutMillis = 5 * 1000;
        @Nullable
        private Callback callback;
        @Nullable
        private Exception error;

        TrackingTask(HttpRequest request) {
            this.request = request;
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            return executeRequest(voids);
        }

        @Override
        protected void onPostExecute(@Nullable HttpResponse response) {
            onResult(response);
        }

        protected HttpResponse executeRequest(Void... voids) {
            HttpResponse response = null;
            // Only IOException is caught. It is kept in error for onResult and the callback, and
            // the response stays null.
            try {
                HttpClient client = new HttpClient();
                client.setTimeoutMillis(timeoutMillis);
                response = client.execute(request);
            } catch (IOException e) {
                error = e;
            }
            return response;
        }

        protected void onResult(@Nullable HttpResponse response) {
            // A null response means the call threw, so executeRequest has set error.
            if (response == null) {
                String message = "[tracking FAILED:System Error]"
                        + " url:" + request.getUrl().toString()
                        + ", err: !!! "
                        + error.getMessage()
                        + " !!!";
                LorlevikInternalLog.e(TAG, message);
            } else if (response.getStatusCode() != 200) {
                String message = "[tracking FAILED:HTTP Error]"
                        + " url:" + request.getUrl().toString()
                        + ", statusCode:" + response.getStatusCode();
                LorlevikInternalLog.e(TAG, message);
            } else {
                LorlevikInternalLog.i(TAG, "[tracking SUCCESS]");
            }

            // The callback runs after logging, so createTask's retry decision sees the same
            // response and error that were logged here.
            if (callback != null) {
                callback.onComplete(response, error);
            }
        }

        void setCallback(Callback callback) {
            this.callback = callback;
        }

        interface Callback {
            void onComplete(@Nullable HttpResponse response, @Nullable Exception error);
        }
    }

    public interface Listener {
        void onComplete(@Nullable HttpResponse response, @Nullable Exception error);
    }
}
