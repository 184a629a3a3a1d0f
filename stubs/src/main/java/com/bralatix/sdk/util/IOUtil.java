// Stand-in for the host server's SDK: quiet closing.
package com.bralatix.sdk.util;

import com.bralatix.sdk.util.log.Debug;

public final class IOUtil {

    private IOUtil() {
    }

    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Debug.logWarning(Debug.sdl, e, "Failed to close " + closeable, null);
        }
    }
}
