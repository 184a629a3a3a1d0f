// Stand-in for the host server's SDK: a range of dates [start, end], either end open.
package com.bralatix.sdk;

import com.bralatix.sdk.util.ThreadLocalData;

import java.time.LocalDate;
import java.util.function.Predicate;

public final class DateRange {

    public static final DateRange ALL_TIME = new DateRange(null, null);

    private final LocalDate start;
    private final LocalDate end;

    public DateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    /**
     * From ISO dates sdate and edate; a slice (a number of days) ends at edate or starts at sdate.
     * All time when none is given.
     */
    public static DateRange fromSpec(String sdate, String edate, String slice) {
        LocalDate start = sdate == null || sdate.isBlank() ? null : LocalDate.parse(sdate.trim());
        LocalDate end = edate == null || edate.isBlank() ? null : LocalDate.parse(edate.trim());
        if (slice != null && !slice.isBlank()) {
            long days = Long.parseLong(slice.trim());
            if (end != null) {
                start = end.minusDays(days - 1);
            } else if (start != null) {
                end = start.plusDays(days - 1);
            }
        }
        return new DateRange(start, end);
    }

    public boolean isAllTime() {
        return start == null && end == null;
    }

    /** True for an entry created within the range (in the thread's time zone). */
    public Predicate<Entry> asEntryCreationDatePredicate() {
        return entry -> {
            UTCDisplayDate created = entry.getCreated();
            if (created == null) {
                return false;
            }
            LocalDate day = LocalDate.ofInstant(created.getInstant(), ThreadLocalData.getTimeZone().toZoneId());
            return (start == null || !day.isBefore(start)) && (end == null || !day.isAfter(end));
        };
    }
}
