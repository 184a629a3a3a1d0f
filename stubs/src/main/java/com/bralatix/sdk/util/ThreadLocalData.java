// Stand-in for the host server's SDK: the time zone of the current thread.
package com.bralatix.sdk.util;

import java.util.TimeZone;

public final class ThreadLocalData {

    private static final ThreadLocal<TimeZone> TIME_ZONE = ThreadLocal.withInitial(TimeZone::getDefault);

    private ThreadLocalData() {
    }

    public static TimeZone getTimeZone() {
        return TIME_ZONE.get();
    }

    /** Sets the thread's time zone and returns the previous one. */
    public static TimeZone setTimeZone(TimeZone zone) {
        TimeZone old = TIME_ZONE.get();
        TIME_ZONE.set(zone);
        return old;
    }
}
