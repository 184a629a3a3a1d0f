package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.EntryGrouperProviders;

import java.util.function.Function;

/**
 * Factory of {@link EntryGrouperProvider} for {@link DbEntries}
 *
 */
public final class DbEntryGrouperProviders {
	
	/**
	 * Variant of {@link EntryGrouperProviders#getStandardSupported(EntryIterator, EntryGrouperProviders.StandardMode, Function)} that also handles due date sorting.
	 * <br/>
	 * if the result from {@link #getEffectiveMode(EntryIterator, EntryGrouperProviders.StandardMode)} is {@link EntryGrouperProviders.StandardMode#COMPLETION_STATUS_AND_DUE_DATE} then
	 * return {@link EntryGrouperProviders#COMPLETION_STATUS_AND_DUE_DATE_GROUPER_PROVIDER}, otherwise return
	 * {@link EntryGrouperProviders#getStandardSupported(EntryIterator, EntryGrouperProviders.StandardMode, Function)}.
	 * <br/>
	 * 
	 * @param entries
	 * @param requestedMode
	 * @param dateDisplayProvider
	 * @return
	 */
	public static final EntryGrouperProvider getStandardSupported(EntryIterator entries, EntryGrouperProviders.StandardMode requestedMode, Function<UTCDisplayDate, String> dateDisplayProvider) {
		EntryGrouperProviders.StandardMode effectiveMode = getEffectiveMode(entries, requestedMode);
		// A null requested mode fails here with a NullPointerException unless the sort order
		// forces the due date mode.
		switch (effectiveMode) {
		case COMPLETION_STATUS_AND_DUE_DATE:
			// This branch does not use the date display provider.
			return EntryGrouperProviders.COMPLETION_STATUS_AND_DUE_DATE_GROUPER_PROVIDER;
		default:
			// Here the effective mode always equals the requested mode, so passing either gives
			// the same result.
			return EntryGrouperProviders.getStandardSupported(entries, requestedMode, dateDisplayProvider);
		}
	}
	
	// Due date sort orders always group by completion status and due date
	private static final EntryGrouperProviders.StandardMode getEffectiveMode(EntryIterator entries, EntryGrouperProviders.StandardMode requestedMode) {
		// The sort order overrides the requested mode. The case labels must stay distinct, so the
		// due date constants cannot equal 10 or 11 or the class will not compile.
		switch (entries.getSortOrder()) {
		// Sort orders 10 and 11 are grouped the same way as the due date sort orders.
		case 10:
		case 11:
		case DbEntries.SORT_DUE_DATE_ASCENDING:
		case DbEntries.SORT_DUE_DATE_DESCENDING:
			return EntryGrouperProviders.StandardMode.COMPLETION_STATUS_AND_DUE_DATE;
		default:
			return requestedMode;
		}
	}
}
