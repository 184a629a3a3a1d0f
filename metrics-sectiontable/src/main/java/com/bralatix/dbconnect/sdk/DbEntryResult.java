/*
 * Pairs one query row, held as a column-to-value map, with the entry id read from it, and loads
 * the entry by handing the id, the request and the row to the journal.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;

import core.traction.sdk.AbstractJournal;

import java.util.Map;

import tsi.sdk.JournalRequest_;

public final class DbEntryResult
{
    private final TractionId entryId;
    private final Map<String, String> dbQueryResult;

    public DbEntryResult(TractionId entryId,
                         Map<String, String> dbQueryResult)
    {
        this.entryId = entryId;
        this.dbQueryResult = dbQueryResult;
    }

    @Override
    public final String toString()
    {
        // Prints the row map followed by the id in brackets after an arrow, for the debug log
        // lines in DbEntryIterator.
        return dbQueryResult + "->[" + entryId + "]";
    }

    public final TractionId getEntryId()
    {
        return entryId;
    }

    public final Map<String, String> getDbQueryResult()
    {
        return dbQueryResult;
    }

    public final Entry getEntry(AbstractJournal<?> journal, JournalRequest_ jreq)
    throws AuthenticationException, JournalException
    {
        // The raw row goes along with the id, so the journal can use the queried columns when it
        // builds the entry.
        return journal.getEntry(entryId, jreq, dbQueryResult);
    }
}
