/*
 * Works out the journal request that a database entry iterator runs against. From the caller's
 * request and the iterator's options it builds up to three request modifiers, chains the non-null
 * ones, and applies the chain to a child request instead of the caller's. When no modifier
 * applies, the caller's request is returned as is and no child request is created.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.dbconnect.sdk.DbEntryIterator.Options;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;

import java.util.Arrays;
import java.util.function.Consumer;

import tsi.sdk.JournalRequest_;

public class DbEntryUtil {

	//
	// final methods
	//

	public static final CJournalRequest getJournalRequestForDbEntryIterator(final CJournalRequest original, final Options options) {
		final Consumer<JournalRequest> modifier = getJournalRequestModifier(original, options);
		if (modifier != null) {
			final JournalRequest_ request = ((JournalRequest_) original).createChildRequest();
			modifier.accept(request);
			return request;
		}
		return original;
	}

	//
	// private methods
	//

	private static final Consumer<JournalRequest> getJournalRequestModifier(final CJournalRequest jrequest, final Options options) {
		// The chain always runs in this order: meta, then search, then date range; with only
		// search and date range active it is deactivateSearch followed by the date filter.
		final Consumer<JournalRequest> deactivateMeta = getDeactivateMetaFiltersModifier(jrequest, options);
		final Consumer<JournalRequest> deactivateSearch = getDeactivateSearchModifier(jrequest, options);
		final Consumer<JournalRequest> applyDateRangeFilter = getApplyDateRangeModifier(jrequest, options);
		Consumer<JournalRequest> effective = null;
		for (final Consumer<JournalRequest> next : Arrays.asList(deactivateMeta, deactivateSearch, applyDateRangeFilter)) {
			if (next == null) {
				continue;
			}
			if (effective == null) {
				effective = next;
			} else {
				effective = effective.andThen(next);
			}
		}
		// Null when none of the three modifiers applies, which tells the caller to keep the
		// original request.
		return effective;
	}

	private static final Consumer<JournalRequest> getDeactivateMetaFiltersModifier(final CJournalRequest jrequest, final Options options) {
		if (options.obeyMetaFilters()) {
			return null;
		}
		// Filters are cleared only when the options ignore meta filters and the request actually
		// has an index entry type or author filter; clearing replaces every filter with
		// NO_FILTERS.
		if (jrequest.hasIndexEntryTypeFilter() || jrequest.hasAuthorFilter()) {
			return (jreq) -> {
				jreq.setFilters(JournalRequest.NO_FILTERS);
			};
		}
		return null;
	}

	private static final Consumer<JournalRequest> getDeactivateSearchModifier(final CJournalRequest jrequest, final Options options) {
		if (options.obeySearchFilter()) {
			return null;
		}
		if (jrequest.getSearchActive()) {
			return JournalRequest::deactivateSearch;
		}
		return null;
	}

	private static final Consumer<JournalRequest> getApplyDateRangeModifier(final CJournalRequest jrequest, final Options options) {
		if (!options.obeyDateRange()) {
			return null;
		}
		final DateRange focusRange = jrequest.getFocusRange();
		// An all-time range adds nothing; any narrower range is added as an entry-creation-date
		// predicate, combined with or set as the custom filter.
		if (focusRange.isAllTime()) {
			return null;
		}
		return (jreq) -> {
			jreq.addConjunctionOrSetCustomFilter(focusRange.asEntryCreationDatePredicate());
		};
	}

}
