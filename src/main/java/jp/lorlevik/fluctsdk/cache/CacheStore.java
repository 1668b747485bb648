/*
 * Maps URLs to files in a size-capped disk cache kept under the app's cache directory. open must
 * succeed before the other methods do anything: until then getFilePath returns null and put and
 * remove do nothing. Each URL is hashed with DeviceInfo.sha256Hex to form the file key, so any URL
 * becomes a file name of fixed length.
 */
package jp.lorlevik.fluctsdk.cache;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.nativead.DeviceInfo;

public class CacheStore {
    @Nullable private DiskFifoCache cache;
    /**
     * Held weakly so the store doesn't keep the context alive; open returns false once the context
     * is gone.
     */
    private final WeakReference<Context> contextRef;
    private boolean initialized = false;

    public CacheStore(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Repeated calls are cheap: once a cache exists it returns true without touching the disk. It
     * returns false when the context has been collected or the directory can't be created. The cap
     * passed below is 30 × 1024 × 1024 = 31,457,280 bytes.
     */
    @WorkerThread public synchronized boolean open() {
        if (cache != null) {
            return true;
        }
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        File dir = new File(context.getCacheDir(), "lorlevik-cache");
        if (!dir.exists() && !dir.mkdir()) {
            return false;
        }
        cache = new DiskFifoCache(dir, 30 * 1024 * 1024);
        initialized = true;
        return true;
    }

    @WorkerThread @Nullable
    public String getFilePath(String url) {
        return cache == null ? null : cache.getFilePath(DeviceInfo.sha256Hex(url));
    }

    @WorkerThread
    public void put(String url, InputStream in) throws IOException {
        if (cache != null) {
            cache.put(DeviceInfo.sha256Hex(url), in);
        }
    }

    @WorkerThread
    public void remove(String url) {
        if (cache != null) {
            cache.remove(DeviceInfo.sha256Hex(url));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
