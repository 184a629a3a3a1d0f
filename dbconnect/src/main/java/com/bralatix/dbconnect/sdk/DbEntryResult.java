/*
 * Pairs an entry ID with the column values of the database row it was read from, and loads the
 * entry by passing both to a journal, so the row's values travel with the ID into the journal's
 * entry lookup.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;

import core.traction.sdk.AbstractJournalImpl;

import java.util.Map;

import tsi.sdk.JournalRequest_;

public final class DbEntryResult {

	//
	// instance variables
	//

	private final TractionId entryId;
	private final Map<String, String> dbQueryResult;

	//
	// constructor
	//

	public DbEntryResult(final TractionId entryId, final Map<String, String> dbQueryResult) {
		super();
		this.entryId = entryId;
		this.dbQueryResult = dbQueryResult;
	}

	//
	// final methods
	//

	@Override
	public final String toString() {
		// Starting the expression with a string literal makes it string concatenation throughout,
		// so a null map or ID prints as "null", e.g. {a=1}->[id].
		return "" + dbQueryResult + "->[" + entryId + ']';
	}

	/**
	 * @return the entry ID
	 */
	public final TractionId getEntryId() {
		return entryId;
	}

	/**
	 * @return the dbQueryResult
	 */
	public final Map<String, String> getDbQueryResult() {
		return dbQueryResult;
	}

	public final Entry getEntry(final AbstractJournalImpl<?> journal, final JournalRequest_ jreq) throws AuthenticationException,
	    JournalException {
		return journal.getEntry(entryId, jreq, dbQueryResult);
	}

}
