// Stand-in for the host server's SDK: a point in time, shown as a date in the thread's time zone.
package com.bralatix.sdk;

import com.bralatix.sdk.util.ThreadLocalData;

import java.time.Instant;
import java.time.LocalDate;

public final class UTCDisplayDate {

    private final Instant instant;

    public UTCDisplayDate(Instant instant) {
        this.instant = instant;
    }

    public Instant getInstant() {
        return instant;
    }

    @Override
    public String toString() {
        return LocalDate.ofInstant(instant, ThreadLocalData.getTimeZone().toZoneId()).toString();
    }
}
