/*
 * Fetches an image URL into a shared LruCache keyed by that URL and signals when the cache holds
 * it. On a cache hit it calls back at once, on the caller's thread. On a miss it starts a
 * BitmapLoadTask on the thread pool that downloads, decodes and stores the bitmap, then calls back
 * on the main thread with the cache rather than the bitmap. The loader tracks only its latest
 * task, and that is the one cancel() stops.
 */
package jp.lorlevik.fluctsdk.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {
    @Nullable
    private BitmapLoadTask task;

    public void load(
            String url,
            LruCache<String, Bitmap> cache,
            final Callback callback) {

        // A second load of a URL that is still downloading finds no entry yet, so it starts
        // another download and replaces the tracked task. The earlier task keeps running and still
        // calls its own callback.
        if (cache.get(url) == null) {
            task = new BitmapLoadTask(cache, new Callback() {
                @Override
                public void onLoaded(LruCache<String, Bitmap> cache) {
                    // Clears the reference, if it is still this load's task, so a later cancel()
                    // does nothing; a later load's task stays for cancel().
                    if (task != null && task.callback == this) {
                        task = null;
                    }
                    callback.onLoaded(cache);
                }

                @Override
                public void onError(Exception error) {
                    if (task != null && task.callback == this) {
                        task = null;
                    }
                    callback.onError(error);
                }
            });
            // Tasks run on the shared pool, so loads proceed in parallel rather than one after
            // another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            callback.onLoaded(cache);
        }
    }

    public void cancel() {
        if (task != null) {
            // A cancelled AsyncTask skips onPostExecute, so neither callback method fires for it.
            task.cancel(true);
            task = null;
        }
    }

    public interface Callback {
        void onLoaded(LruCache<String, Bitmap> cache);

        void onError(Exception error);
    }

    @VisibleForTesting
    static class BitmapLoadTask extends AsyncTask<String, Void, Exception> {
        private final LruCache<String, Bitmap> cache;
        private final Callback callback;

        @VisibleForTesting
        BitmapLoadTask(LruCache<String, Bitmap> cache, Callback callback) {
            this.cache = cache;
            this.callback = callback;
        }

        @Override
        protected Exception doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Exception error) {
            onResult(error);
        }

        protected Exception loadBitmap(String... params) {
            String key = params[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(key);
                connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                // Any status outside 200 to 299 fails before the body is read; for example, a 304
                // gives INVALID_HTTP_STATUS.
                if (responseCode < 200 || 300 <= responseCode) {
                    return new BitmapLoadException(BitmapLoadException.ErrorType.INVALID_HTTP_STATUS);
                }

                InputStream is = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                // decodeStream returns null for data it cannot decode, such as an empty 204 body
                // or a non-image response.
                if (bitmap == null) {
                    return new BitmapLoadException(BitmapLoadException.ErrorType.CACHE_FAILURE);
                }
                cache.put(key, bitmap);
                is.close();
            } catch (Exception e) {
                return e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A null return means the bitmap is now in the cache under the URL key.
            return null;
        }

        protected void onResult(Exception error) {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onLoaded(cache);
            }
        }
    }

    public static class BitmapLoadException extends Exception {
        enum ErrorType {
            INVALID_HTTP_STATUS,
            CACHE_FAILURE
        }

        private final ErrorType errorType;

        public BitmapLoadException(ErrorType errorType) {
            this.errorType = errorType;
        }
    }
}
