/*
 * Switches the current thread's time zone to the JVM default for as long as the tag's resource is
 * open, and restores the previous zone when that resource is closed. When the zone already
 * matches, a no-op result is returned, so nothing is restored. When setting the zone throws, a
 * failed OPEN result wraps the exception.
 */
package com.bralatix.metrics.sdk;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.ConditionalWithResourcesTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.util.TimeZone;

public final class ServerTimezone extends ConditionalWithResourcesTag {

    /**
     * Holds the zone that was in effect before the switch; close() puts that zone back on the
     * thread.
     */
    private static final class RestoreTimeZone implements AutoCloseable {
        private final TimeZone oldZone;
        private RestoreTimeZone(TimeZone oldZone) {
            this.oldZone = oldZone;
        }
        @Override
        public final void close() {
            ThreadLocalData.setTimeZone(oldZone);
        }
    }

    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
        TimeZone serverZone = TimeZone.getDefault();
        TimeZone restoreZone;
        try {
            // setTimeZone returns the zone it replaced, which is the one to restore later.
            restoreZone = ThreadLocalData.setTimeZone(serverZone);
        } catch(RuntimeException e) {
            return ResourceUtil.createFailedResult( Resource.LoadErrorType.OPEN, TractionRuntimeException.fromException(e) );
        }
        // TimeZone.equals compares ID and rules, so a zone that matches under another ID still
        // triggers a switch.
        if(restoreZone.equals(serverZone)) {
            Debug.sdltag.println("Current time zone was already the same as the server time zone ", serverZone.getDisplayName());
            return ResourceUtil.createNoOpSuccessfulResult();
        }
        Debug.sdltag.println("Changed time zone: ", restoreZone.getDisplayName(), " -> ", serverZone.getDisplayName());
        // The returned resource restores the previous time zone when closed
        return ResourceUtil.createSuccessfulResult(new RestoreTimeZone(restoreZone));
    }
}
