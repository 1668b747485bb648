package jp.lorlevik.fluctsdk.cache;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

final class StreamUtils {
    private StreamUtils() {
    }

    /** Closes the stream, if any; a failure to close is ignored. */
    static void close(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that will not close
        }
    }
}
