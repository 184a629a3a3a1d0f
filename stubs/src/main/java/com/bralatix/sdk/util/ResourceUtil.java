// Stand-in for the host server's SDK: building resource load results.
package com.bralatix.sdk.util;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    public static Resource.LoadAttemptResult createSuccessfulResult(AutoCloseable closeable) {
        return new Resource.LoadAttemptResult(() -> IOUtil.close(closeable), null, null);
    }

    /** A result whose resource closes the given ones in reverse order. */
    public static Resource.LoadAttemptResult createSuccessfulResult(List<? extends AutoCloseable> closeables) {
        List<AutoCloseable> reversed = new ArrayList<>(closeables);
        Collections.reverse(reversed);
        return new Resource.LoadAttemptResult(() -> reversed.forEach(IOUtil::close), null, null);
    }

    public static Resource.LoadAttemptResult createNoOpSuccessfulResult() {
        return new Resource.LoadAttemptResult(() -> { }, null, null);
    }

    public static Resource.LoadAttemptResult createFailedResult(Resource.LoadErrorType type, TractionRuntimeException error) {
        return type.createFailedAttemptResult(error);
    }

    public static AutoCloseable createAutoCloseableAdapater(Runnable onClose) {
        return onClose::run;
    }
}
