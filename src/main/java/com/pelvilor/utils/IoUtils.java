package com.pelvilor.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams, readers and sockets in finally blocks. A null argument is ignored.
 */
public final class IoUtils {

    private static final String TAG = IoUtils.class.getSimpleName();

    private IoUtils() {
    }

    /**
     * Closes without a word; a failure to close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Closes and logs a failure to close instead of throwing it.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
        }
    }
}
