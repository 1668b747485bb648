package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One cache per process, sized from the first context passed in. Later contexts do not resize it.
 */
public class BitmapCache {

    private static LruCache<String, Bitmap> cache;

    private BitmapCache() {
    }

    public static LruCache<String, Bitmap> getCache(Context context) {
        if (cache == null) {
            synchronized (BitmapCache.class) {
                cache = new LruCache<>(DeviceInfo.getMemoryCacheSize(context));
            }
        }
        return cache;
    }
}
