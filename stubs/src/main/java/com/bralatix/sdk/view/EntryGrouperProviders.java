// Stand-in for the host server's SDK: the standard ways of grouping entries.
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Function;

public final class EntryGrouperProviders {

    public enum StandardMode {
        DEFAULT, DATE, AUTHOR, TYPE, PROJECT, COMPLETION_STATUS_AND_DUE_DATE;

        public static StandardMode get(String name, StandardMode defaultMode) {
            return ObjectsUtil.enumFromString(StandardMode.class, name, defaultMode);
        }
    }

    /** Completed entries (property "completed") in one group, the others grouped by their "duedate" property. */
    public static final EntryGrouperProvider COMPLETION_STATUS_AND_DUE_DATE_GROUPER_PROVIDER = entry -> {
        if (NativeTypeConversion.string2boolean(entry.getProperties().getProperty("completed"), false)) {
            return "completed";
        }
        String due = entry.getProperties().getProperty("duedate");
        return due == null ? "no due date" : due;
    };

    private EntryGrouperProviders() {
    }

    public static EntryGrouperProvider getStandardSupported(EntryIterator entries, StandardMode mode,
        Function<UTCDisplayDate, String> dateDisplayProvider) {
        switch (mode) {
            case DATE:
                return entry -> entry.getCreated() == null ? "" : dateDisplayProvider.apply(entry.getCreated());
            case AUTHOR:
                return entry -> String.valueOf(entry.getAuthor());
            case TYPE:
                return entry -> String.valueOf(entry.getType());
            case PROJECT:
                return entry -> String.valueOf(entry.getTractionId().getProject());
            case COMPLETION_STATUS_AND_DUE_DATE:
                return COMPLETION_STATUS_AND_DUE_DATE_GROUPER_PROVIDER;
            default:
                return entry -> "";
        }
    }
}
