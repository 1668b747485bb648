/*
 * Downloads a video URL over HTTP into a CacheStore on AsyncTask's thread pool, then reports the
 * cached file path or an error through a DownloadCallback. load() wraps the caller's callback,
 * starts a DownloadTask and keeps it in currentTask so cancel() can stop it. The task opens the
 * cache if needed and returns an existing entry without using the network. On a cache miss it
 * checks the status and declared length, then streams the body into the cache. The result goes
 * back as a DownloadResult to onPostExecute, which chooses success or error by whether a path is
 * present.
 */
package jp.lorlevik.fluctsdk.media;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.lorlevik.fluctsdk.cache.CacheStore;

/**
 * Downloads a video into the cache store
 */
public class VideoPreloader {
    /**
     * Holds the task of the most recent load(); cancel() sets it to null, and so does that task's
     * own result delivery.
     */
    @Nullable
    private DownloadTask currentTask;

    public interface DownloadCallback {
        void onSuccess(String path);

        void onError(Exception error);
    }

    /**
     * A null URL fails at once, on the calling thread, with INVALID_URL; currentTask is left as it
     * was, so an earlier download keeps running.
     */
    public void load(final String videoUrl, final CacheStore cacheStore, final DownloadCallback callback) {
        if (videoUrl == null) {
            callback.onError(new CacheException(CacheException.CacheErrorCode.INVALID_URL));
            return;
        }

        // The wrapper clears currentTask, if it is still this load's task, before forwarding, so
        // once a result is delivered cancel() has nothing to stop but a later load's task.
        currentTask = new DownloadTask(cacheStore, new DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                if (currentTask != null && currentTask.callback == this) {
                    currentTask = null;
                }
                callback.onSuccess(path);
            }

            @Override
            public void onError(Exception error) {
                if (currentTask != null && currentTask.callback == this) {
                    currentTask = null;
                }
                callback.onError(error);
            }
        });
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl);
    }

    /**
     * AsyncTask.cancel(true) interrupts the worker and sends completion to onCancelled instead of
     * onPostExecute, so a cancelled task calls neither callback method.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    static class DownloadTask extends AsyncTask<String, Void, DownloadTask.DownloadResult> {
        static class DownloadResult {
            @Nullable
            private final String path;
            @Nullable
            private final Exception error;

            DownloadResult(@Nullable String path, @Nullable Exception error) {
                this.path = path;
                this.error = error;
            }

            @Nullable
            String getPath() {
                return path;
            }

            @Nullable
            Exception getError() {
                return error;
            }
        }

        private final CacheStore cache;
        private final DownloadCallback callback;

        public DownloadTask(CacheStore cacheStore, DownloadCallback callback) {
            this.cache = cacheStore;
            this.callback = callback;
        }

        @Override
        protected DownloadResult doInBackground(String... args) {
            // Runs on a pool thread; a cache that is neither initialized nor openable gives
            // CACHE_FAILURE before any network work.
            if (!cache.isInitialized() && !cache.open()) {
                return new DownloadResult(null, new CacheException(CacheException.CacheErrorCode.CACHE_FAILURE));
            }

            final String videoUrl = args[0];
            String cachedPath = cache.getFilePath(videoUrl);
            if (cachedPath == null) {
                final HttpURLConnection connection;
                try {
                    URL url = new URL(videoUrl);
                    connection = (HttpURLConnection) url.openConnection();
                } catch (Exception exception) {
                    return new DownloadResult(null, exception);
                }
                try {
                    int statusCode = connection.getResponseCode();
                    // Only 2xx passes: 200 and 204 continue, while 304 or 404 give
                    // INVALID_HTTP_STATUS.
                    if (statusCode < 200 || statusCode >= 300) {
                        return new DownloadResult(null, new CacheException(CacheException.CacheErrorCode.INVALID_HTTP_STATUS));
                    }

                    // The limit is 26,214,400 bytes; getContentLength() returns -1 when the length
                    // is unknown, and -1 passes this check.
                    if (connection.getContentLength() > 25 * 1024 * 1024) {
                        // over 25 MB
                        return new DownloadResult(null, new CacheException(CacheException.CacheErrorCode.OVER_MAX_VIDEO_SIZE));
                    }

                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    try {
                        cache.put(videoUrl, input);
                        return new DownloadResult(cache.getFilePath(videoUrl), null);
                    } finally {
                        input.close();
                    }
                } catch (Exception exception) {
                    return new DownloadResult(null, exception);
                } finally {
                    // Runs on every exit from the inner try, including the early status and size
                    // returns, so the connection is released in each case.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return new DownloadResult(cache.getFilePath(videoUrl), null);
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            // A non-null path alone means success; the error is read only on the other branch.
            if (result.getPath() != null) {
                callback.onSuccess(result.getPath());
            } else {
                callback.onError(result.getError());
            }
        }
    }

    /**
     * Carries one of the four CacheErrorCode values; the private constructor means only code
     * inside VideoPreloader can create it.
     */
    public static class CacheException extends Exception {
        enum CacheErrorCode {
            INVALID_URL,
            INVALID_HTTP_STATUS,
            OVER_MAX_VIDEO_SIZE,
            CACHE_FAILURE
        }

        private CacheException(CacheErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        private final CacheErrorCode errorCode;
    }
}
