/*
 * Turns the rows of a JDBC result set into journal entries. The static factory adjusts the
 * request, builds the outer object and reads ahead to the first usable row. getEntryIterator then
 * hands the journal an inner iterator wrapped with filter, sort and cap options. The outer object
 * keeps a one-row lookahead over the cursor, skipping rows with no valid id or, when asked, rows
 * from inactive projects. The inner iterator keeps a one-entry lookahead on top of that, skipping
 * rows whose entry cannot be loaded. All inner iterators draw from the same cursor, so rows one
 * consumes are gone for the others.
 */
package com.bralatix.dbconnect.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.StandardIteratorWrapperOption;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import tsi.sdk.JournalRequest_;

public final class DbEntryIterator
{
    /**
     * Options applied to every iterator handed out; the chunk and offset skips are added per
     * instance in getEntryIteratorWrapperOptions.
     */
    private static final Set<StandardIteratorWrapperOption> BASE_ENTRY_ITERATOR_WRAPPER_OPTIONS =
    		ImmutableSet.of(
        		StandardIteratorWrapperOption.META_FILTER,
        		StandardIteratorWrapperOption.SEARCH_FILTER,
        		StandardIteratorWrapperOption.ERASED_FILTER,
        		StandardIteratorWrapperOption.APPLY_SORT_ORDER,
        		StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP);

    /**
     * The obey* flags are read only by DbEntryUtil to decide how the request is altered; the
     * remaining four are copied into the iterator's fields.
     */
    public static interface Options
    {
        public boolean obeyDateRange();
        public boolean obeySearchFilter();
        public boolean obeyMetaFilters();
        public int getResultSetSortOrder();
        public boolean omitResultsFromInactiveProjects();
        public boolean applyPreviousChunkLastResultId();
        public boolean applyOffset();

    }

    /**
     * The request is forked only if the options call for a change. initFirstResult then moves the
     * cursor to the first usable row before anyone asks for entries. Because findNext starts with
     * results.next(), the row the cursor is on when passed in is never read.
     */
    public final static DbEntryIterator getInitializedIterator(EntryIdSchema schema,
                                                               CJournalRequest jreq,
                                                               ResultSet results,
                                                               Options options)
    throws SQLException
    {
        DbEntryIterator ret = new DbEntryIterator(schema,
                                                  DbEntryUtil.getJournalRequestForDbEntryIterator(jreq, options),
                                                  results,
                                                  options.getResultSetSortOrder(),
                                                  options.omitResultsFromInactiveProjects(),
                                                  options.applyPreviousChunkLastResultId(),
                                                  options.applyOffset());
        ret.initFirstResult();
        return ret;
    }

    private final EntryIdSchema schema;
    private final JournalRequest_ jreq;
    private final ResultSet results;
    private final int resultSetSortOrder;
    private final boolean omitResultsFromInactiveProjects;
    private final boolean applyPreviousChunkLastResultId;
    private final boolean applyOffset;

    /**
     * One-row lookahead: the next usable result, or null once the cursor is exhausted; hasNext
     * reads only this field.
     */
    private DbEntryResult next;

    private DbEntryIterator(EntryIdSchema schema,
                            CJournalRequest jrequest,
                            ResultSet results,
                            int resultSetSortOrder,
                            boolean omitResultsFromInactiveProjects,
                            boolean applyPreviousChunkLastResultId,
                            boolean applyOffset)
    {
        this.schema = schema;
        this.jreq = (JournalRequest_) jrequest;
        this.results = results;
        this.resultSetSortOrder = resultSetSortOrder;
        this.omitResultsFromInactiveProjects = omitResultsFromInactiveProjects;
        this.applyPreviousChunkLastResultId = applyPreviousChunkLastResultId;
        this.applyOffset = applyOffset;
    }

    private final AbstractJournal<?> journal()
    {
        return (AbstractJournal<?>) jreq.getContext().getJournal();
    }

    /**
     * Returns the buffered result and refills the buffer from the cursor; once the buffer is null
     * it stays null, and the cursor is not touched again until reset.
     */
    private final DbEntryResult next()
    throws SQLException
    {
        DbEntryResult ret = next;
        if (ret != null)
        {
            next = findNext();
        }

        return ret;
    }

    private final void initFirstResult()
    throws SQLException
    {
        next = findNext();
    }

    /**
     * Rewinds the cursor and primes the lookahead again; under JDBC, beforeFirst raises
     * SQLException on a forward-only result set.
     */
    private final void reset()
    throws SQLException
    {
        results.beforeFirst();
        initFirstResult();
    }

    private final boolean hasNext()
    {
        if (next == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Each call builds a new inner iterator, whose constructor already pulls its first entry off
     * the shared cursor.
     */
    public final EntryIterator getEntryIterator()
    {
        return journal().wrapEntryIterator(entryIterator(),
                                           jreq,
                                           getEntryIteratorWrapperOptions());
    }

    private final EntryIterator entryIterator()
    {
        return new DbEntryResultEntryIterator();
    }

    /**
     * Example: with both flags set, the result holds the five base options plus
     * SKIP_TO_NEXT_CHUNK_RESULT and SKIP_TO_START_OFFSET, seven in all.
     */
    private final Set<StandardIteratorWrapperOption> getEntryIteratorWrapperOptions()
    {
        final ImmutableSet.Builder<StandardIteratorWrapperOption> options = ImmutableSet.builder();
        options.addAll(BASE_ENTRY_ITERATOR_WRAPPER_OPTIONS);
        if (applyPreviousChunkLastResultId)
        {
            options.add(StandardIteratorWrapperOption.SKIP_TO_NEXT_CHUNK_RESULT);
        }
        if (applyOffset)
        {
            options.add(StandardIteratorWrapperOption.SKIP_TO_START_OFFSET);
        }
        return options.build();
    }

    /**
     * The inactive-project filter applies only when the flag is set and the request covers all
     * projects; a request for particular projects keeps rows from inactive ones.
     */
    private final boolean omitResultsFromInactiveProjects()
    {
        return omitResultsFromInactiveProjects &&
               jreq.includesAllProjects();
    }

    /**
     * Advances the cursor until a row maps to a valid id that passes the project filter. Returns
     * null when rows run out, leaving the cursor past the last row.
     */
    private final DbEntryResult findNext()
    throws SQLException
    {
        while (results.next())
        {
            final DbEntryResult result = schema.getDbEntryResult(jreq.ctx, results);
            final TractionId id = result.getEntryId();

            // Rows with a null or invalid id are skipped rather than ending the iteration.
            if ( id != null && id.isValid() )
            {
                if ( omitResultsFromInactiveProjects() )
                {
                    if ( id.getProject().isActive() )
                    {
                        return result;
                    }
                }
                else
                {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Returns null both when the journal yields no entry and when loading fails with an
     * authentication or journal error. Each case is logged, and the inner findNext treats null as
     * a signal to move on to the next row.
     */
    private final Entry tryToLoadEntry(DbEntryResult result)
    {
        try
        {
            Entry entry = result.getEntry(journal(), jreq);
            if (entry == null)
            {
                Debug.db.println("[DbEntryIterator]: unable to load an entry for ", result);
            }
            return entry;
        }
        catch (AuthenticationException | JournalException e)
        {
            Debug.logInfo(Debug.db,
                          e,
                          "[DbEntryIterator]: unable to load the entry for the result " + result,
                          jreq.getContext().getCurrentScope());
        }
        return null;
    }

    //HELPER CLASS
    private final class DbEntryResultEntryIterator extends GenericEntryIterator
    {
        /**
         * This initializer runs at construction, so creating an inner iterator consumes rows from
         * the shared cursor up to its first loadable entry.
         */
        private Entry next = findNext();
        // once copied: the entries still ahead, read off the shared cursor
        private Iterator<Entry> ahead;

        private DbEntryResultEntryIterator()
        {
            super();
        }

        @Override
        public final boolean hasNext()
        {
            if (next == null) return false;
            return true;
        }

        @Override
        public final int getSortOrder()
        {
            return resultSetSortOrder;
        }

        @Override
        public final EntryIterator copy()
        {
            // the cursor is shared: read what is left once, and let this iterator and the copy each go through it
            List<Entry> rest = new ArrayList<Entry>();
            // Example: if this iterator's next is A and the cursor still holds B and C, afterwards
            // both this iterator and the copy yield A, B, C, each through its own iterator over
            // the same list.
            for (Entry entry = findNext(); entry != null; entry = findNext())
            {
                rest.add(entry);
            }
            ahead = rest.iterator();
            // The new iterator's initializer calls findNext on the now drained cursor and gets
            // null, which the next line replaces with this iterator's buffered entry.
            DbEntryResultEntryIterator ret = new DbEntryResultEntryIterator();
            ret.next = next;
            ret.ahead = rest.iterator();
            return ret;
        }

        /**
         * Returns the buffered entry and refills it; throws NoSuchElementException once the
         * lookahead is null.
         */
        public final Entry nextEntry()
        {
            if (hasNext())
            {
                Entry ret = next;
                next = findNext();
                return ret;
            }
            throw new NoSuchElementException();
        }

        /**
         * After copy has run, entries come only from the buffered list. Otherwise it loops over
         * the outer lookahead, skipping results whose entry cannot be loaded, and wraps any
         * SQLException from the cursor in TractionRuntimeException.
         */
        private final Entry findNext()
        {
            if (ahead != null)
            {
                return ahead.hasNext() ? ahead.next() : null;
            }
            try
            {
                while (DbEntryIterator.this.hasNext())
                {
                    DbEntryResult result = DbEntryIterator.this.next();
                    if (result != null)
                    {
                        Entry ret = DbEntryIterator.this.tryToLoadEntry(result);
                        if (ret != null)
                        {
                            return ret;
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
            }
            catch (SQLException e)
            {
                throw new TractionRuntimeException(e);
            }
            return null;
        }

        /**
         * The outer cursor is rewound and re-primed first. The buffer from copy is then dropped,
         * so that findNext reads the cursor again instead of the stale list.
         */
        public final void reset()
        {
            try
            {
                DbEntryIterator.this.reset();
            }
            catch (SQLException e)
            {
                throw new TractionRuntimeException(e);
            }
            ahead = null;
            next = findNext();
        }
    }
}
