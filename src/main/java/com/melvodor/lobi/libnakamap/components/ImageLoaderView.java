/*
 * Loads an image from a URL into this view on one of two shared background threads. A cached file
 * is used if it exists; otherwise the image is first downloaded into that file. The image is then
 * decoded, optionally scaled, and posted to the main thread. The view remembers the latest
 * requested URL, so a result for an earlier request is dropped instead of overwriting a newer one.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.melvodor.lobi.libnakamap.cache.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An image view that shows the image at a URL: it is fetched in the background (or read from the
 * CacheManager's files) and shown if the view still asks for that URL.
 */
public class ImageLoaderView extends ImageView {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private String mUrl;

    public ImageLoaderView(Context context) {
        super(context);
    }

    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(String url) {
        loadImage(url, 0);
    }

    /** A size above 0 scales a wider image down to that width. */
    public void loadImage(final String url, final int size) {
        mUrl = url;
        // Clears the old picture at once so the view never shows a previous image while loading;
        // an empty or null URL leaves it blank.
        setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final File file = CacheManager.getFile(getContext(), url);
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, file, size);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result for a URL the view has since stopped asking for is ignored, and
                        // a failed load leaves the view blank.
                        if (bitmap != null && url.equals(mUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url, File file, int size) {
        try {
            if (!file.exists()) {
                download(url, file);
            }
        } catch (IOException e) {
            Log.w("[ImageLoaderView]", "cannot load " + url, e);
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Scaling keeps the aspect ratio: a 1000 by 600 image with size 250 becomes 250 by 150.
        if (bitmap != null && size > 0 && bitmap.getWidth() > size) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, bitmap.getHeight() * size / bitmap.getWidth(), true);
        }
        return bitmap;
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Writes to a side file and renames it only once it is complete, so an interrupted
        // download never leaves a partial file that exists() would treat as cached.
        File part = new File(file.getPath() + ".part");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            connection.disconnect();
            // Removes the side file on any failure; after a successful rename it no longer exists.
            part.delete();
        }
    }
}
