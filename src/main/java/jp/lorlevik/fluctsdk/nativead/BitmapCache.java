/*
 * Lazily builds one process-wide LRU bitmap cache keyed by string and sized by
 * DeviceInfo.getMemoryCacheSize; every caller shares it.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    private static volatile LruCache<String, Bitmap> cache;

    private BitmapCache() {
    }

    public static LruCache<String, Bitmap> getCache(Context context) {
        if (cache == null) {
            // Double-checked locking on the volatile field builds the cache once; contexts passed
            // on later calls are ignored.
            synchronized (BitmapCache.class) {
                if (cache == null) {
                    cache = new LruCache<String, Bitmap>(DeviceInfo.getMemoryCacheSize(context)) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            // Entries are weighed in bytes, so the limit is a byte budget.
                            return value.getByteCount();
                        }
                    };
                }
            }
        }
        return cache;
    }
}
