package com.melvodor.lobi.libnakamap.cache;

import android.content.Context;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's file cache of loaded images, in the app's cache folder. Syncing it drops the files that
 * are older than a day, so that changed images are loaded again.
 */
public class CacheManager {
    private static final long MAX_AGE = TimeUnit.DAYS.toMillis(1);
    private static File sDir;

    public static synchronized File getFile(Context context, String url) {
        if (sDir == null) {
            sDir = new File(context.getCacheDir(), "lobi_images");
            sDir.mkdirs();
        }
        return new File(sDir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    /** Drops the old files on a background thread. */
    public static synchronized void startSyncCache() {
        final File dir = sDir;
        if (dir == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = dir.listFiles();
                long oldest = System.currentTimeMillis() - MAX_AGE;
                for (File file : files == null ? new File[0] : files) {
                    if (file.lastModified() < oldest) {
                        file.delete();
                    }
                }
            }
        }).start();
    }
}
