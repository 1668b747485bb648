/*
 * Stores streams as files named by key in one directory and keeps that directory within an age
 * limit and a byte limit. put writes a file only if none exists for the key, then queues evict on
 * one background thread shared by all instances, and evict runs under the instance lock.
 * getFilePath and remove work on the file directly and neither validate the key nor take that
 * lock.
 */
package jp.lorlevik.fluctsdk.cache;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class DiskFifoCache {
    private final File directory;
    private final long maxBytes;
    private final static Pattern keyPattern = Pattern.compile("[a-z0-9_-]{1,120}");
    /**
     * Static, so evictions from every instance run one at a time in submission order.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One task object is reused for every put; it holds the cache instance's lock while evicting,
     * so code synchronizing on the same instance is kept out.
     */
    private final Callable<Void> evictTask = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            synchronized (DiskFifoCache.this) {
                evict();
            }
            return null;
        }
    };

    public DiskFifoCache(File directory, long maxBytes) {
        // The directory must already exist; this class never creates it.
        if (!directory.exists()) {
            throw new IllegalArgumentException("cache directory doesn't exist: " + directory.getName());
        }
        this.directory = directory;
        this.maxBytes = maxBytes;
    }

    /**
     * Writes are first-come. If the key's file already exists, the stream is not read. The caller
     * keeps ownership of the stream, and only the output file is closed here. A read or write that
     * fails leaves no file, so the key is written again by a later put.
     */
    public void put(String key, InputStream is) throws IOException {
        // Throws before any file is touched when the key doesn't match keyPattern, for example
        // when it holds a slash or an upper-case letter or is longer than 120 characters.
        validateKey(key);
        File file = new File(directory, key);
        if (file.exists()) {
            return;
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            StreamUtils.close(os);
            file.delete();
            throw e;
        } finally {
            StreamUtils.close(os);
        }
        // Eviction runs after put returns, so the directory can briefly exceed maxBytes. The new
        // file is the newest one, so it is kept unless its own size exceeds the limit.
        executor.submit(evictTask);
    }

    @Nullable
    public String getFilePath(String key) {
        File file = new File(directory, key);
        if (!file.exists()) {
            return null;
        }
        String path = null;
        try {
            // The canonical path resolves links and relative parts; if that fails the method
            // returns null, the same as for a missing file.
            path = file.getCanonicalPath();
        } catch (IOException ignored) {}
        return path;
    }

    public void remove(String key) {
        File file = new File(directory, key);
        // A missing file is not an error; only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("can't delete cache file: " + file.getName());
        }
    }

    @VisibleForTesting
    void validateKey(String key) {
        Matcher matcher = keyPattern.matcher(key);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("invalid key for DiskFifoCache: " + key);
        }
    }

    // Deletes files older than a day, then (newest first) every file past the size limit.
    @VisibleForTesting
    void evict() {
        List<File> files = Arrays.asList(directory.listFiles());
        // Sorts newest first by modification time, so the size budget below goes to the most
        // recent files.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.lastModified() < o2.lastModified() ? 1 : (o1.lastModified() == o2.lastModified() ? 0 : -1);
            }
        });
        long total = 0;
        for (File file : files) {
            // 86,400,000 ms is 24 hours. Expired files are deleted and not added to total.
            if (System.currentTimeMillis() - file.lastModified() > 86_400_000) {
                // A failed delete throws and ends the pass, so the files after it are not checked.
                if (!file.delete()) {
                    throw new IllegalStateException("can't delete outdated cache files");
                }
                continue;
            }
            // Example: with maxBytes 100 and files of 40, 50 and 30 bytes, newest first, total
            // runs 40, 90, 120, so the third file is deleted. total keeps its size, so every later
            // file is deleted too.
            total += file.length();
            if (maxBytes < total) {
                if (!file.delete()) {
                    throw new IllegalStateException("can't delete excessive cache files");
                }
            }
        }
    }
}
