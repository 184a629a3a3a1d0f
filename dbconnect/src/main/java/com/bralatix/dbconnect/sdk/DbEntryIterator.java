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

import core.traction.Engine;
import core.traction.sdk.StandardIteratorWrapperOption;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import tsi.sdk.JournalRequest_;

/**
 * Iterates over a JDBC ResultSet, keeping one accepted row read ahead. Rows with a null or invalid
 * id are skipped. When requested, rows from inactive projects are also skipped.
 */
public final class DbEntryIterator {

	//
	// subclasses and other nested classes
	//

	public static interface Options {

		public abstract boolean obeyDateRange();

		public abstract boolean obeySearchFilter();

		public abstract boolean obeyMetaFilters();

		public abstract int getResultSetSortOrder();

		public abstract boolean omitResultsFromInactiveProjects();

		public abstract boolean applyPreviousChunkLastResultId();

		public abstract boolean applyOffset();

	}

	//
	// constants
	//

	private static final Set<StandardIteratorWrapperOption> BASE_ENTRY_ITERATOR_WRAPPER_OPTIONS = ImmutableSet.of(StandardIteratorWrapperOption.META_FILTER,
	  StandardIteratorWrapperOption.SEARCH_FILTER, StandardIteratorWrapperOption.ERASED_FILTER, StandardIteratorWrapperOption.APPLY_SORT_ORDER,
		StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP);

	//
	// --------------------------------------------------------------------------------------------

	private final JournalRequest_ jreq;
	private final EntryIdSchema schema;
	private final ResultSet results;
	private final int resultSetSortOrder;
	private final boolean omitResultsFromInactiveProjects;
	private final boolean applyPreviousChunkLastResultId;
	private final boolean applyOffset;
	/**
	 * The read-ahead result, or null once the cursor is exhausted. hasNext() relies only on this
	 * field.
	 */
	private DbEntryResult next;

	//
	// final methods
	//

	public final static DbEntryIterator getInitializedIterator(final EntryIdSchema schema, final CJournalRequest jreq, final ResultSet results,
	    final Options options) throws SQLException {
		// The first row must be read here, before the iterator is handed out. Otherwise next stays
		// null and the iterator reports itself empty.
		final DbEntryIterator ret = new DbEntryIterator(schema, DbEntryUtil.getJournalRequestForDbEntryIterator(jreq, options), results,
				options.getResultSetSortOrder(), options.omitResultsFromInactiveProjects(), options.applyPreviousChunkLastResultId(),
				options.applyOffset());
		// TODO: this can be moved inside the constructor
		ret.initFirstResult();
		return ret;
	}

	//
	// constructors
	//

	private DbEntryIterator(final EntryIdSchema schema, final CJournalRequest jrequest, final ResultSet results, final int resultSetSortOrder,
			final boolean omitResultsFromInactiveProjects, final boolean applyPreviousChunkLastResultId, final boolean applyOffset) {
		super();
		this.schema = schema;
		this.jreq = (JournalRequest_) jrequest;
		this.results = results;
		this.resultSetSortOrder = resultSetSortOrder;
		this.omitResultsFromInactiveProjects = omitResultsFromInactiveProjects;
		this.applyPreviousChunkLastResultId = applyPreviousChunkLastResultId;
		this.applyOffset = applyOffset;
	}

	//
	// iterator methods that ignore unloadable entries
	//

	private final DbEntryResult next() throws SQLException {
		// Returns the read-ahead result and reads the following one. Once next is null the cursor
		// is no longer touched.
		final DbEntryResult ret = next;
		if (ret != null) {
			// let's ditch any old results no longer active
			next = findNext();
		}
		return ret;
	}

	// TODO: can be moved into the constructor
	private final void initFirstResult() throws SQLException {
		next = findNext();
	}

	/**
	 * Rewinds the shared cursor. Under JDBC, beforeFirst throws SQLException on a
	 * TYPE_FORWARD_ONLY ResultSet, so this needs a scrollable one.
	 */
	private final void reset() throws SQLException {
		results.beforeFirst();
		initFirstResult();
	}

	private final boolean hasNext() {
		return next == null ? false : true;
	}
	
	//
	// -------------------------------------------------------------------------------------------
	//
	// "ENTRY ITERATION": get a wrapped iterator of Entry objects from this DbEntryIterator
	//
	// -------------------------------------------------------------------------------------------
	//

	//
	// final methods
	//

	@SuppressWarnings("boxing")
	public final EntryIterator getEntryIterator() {
		return Engine.journal.getSdkJournalImpl().wrapEntryIterator(entryIterator(), jreq, getEntryIteratorWrapperOptions());
	}

	//
	// private methods
	//

	/**
	 * We create a simple {@link EntryIterator} from the current state of this
	 * iterator. The wrapped {@link EntryIterator} should be used for accessing
	 * iteration, but {@link DbEntryIterator} will still have its internal state
	 * changed by calling methods on the
	 * {@link #entryIterator() UNWRAPPED ITERATOR}.
	 * <p>
	 * The methods on the wrapped iterator should only throw DB runtime
	 * exceptions--the expectation of the {@link EntryIterator}-focused methods
	 * like {@link EntryIterator#hasNext()} and {@link EntryIterator#next()} do
	 * not convey to callers that they must be ready to catch
	 * {@link SQLException}. If SQLException is thrown, it's wrapped in a {@link TractionRuntimeException}.
	 */
	private final EntryIterator entryIterator() {
		return this.new DbEntryResultEntryIterator();
	}

	/**
	 * The two skip options are added only when the caller asked for them. The base options always
	 * apply.
	 */
	private final Set<StandardIteratorWrapperOption> getEntryIteratorWrapperOptions() {
		final ImmutableSet.Builder<StandardIteratorWrapperOption> options = ImmutableSet.builder();
		options.addAll(BASE_ENTRY_ITERATOR_WRAPPER_OPTIONS);
		if (this.applyPreviousChunkLastResultId) {
			options.add(StandardIteratorWrapperOption.SKIP_TO_NEXT_CHUNK_RESULT);
		}
		if (this.applyOffset) {
			options.add(StandardIteratorWrapperOption.SKIP_TO_START_OFFSET);
		}
		return options.build();
	}

	/**
	 * Inactive-project filtering applies only when the request spans all projects.
	 */
	private final boolean omitResultsFromInactiveProjects() {
		return omitResultsFromInactiveProjects && jreq.includesAllProjects();
	}

	/**
	 * Advances the cursor past every rejected row. Those rows are consumed and cannot be revisited
	 * without reset().
	 */
	private final DbEntryResult findNext() throws SQLException {
		while (results.next()) {
			final DbEntryResult result = schema.getDbEntryResult(jreq.ctx, results);
			final TractionId id = result.getEntryId();
			if (id != null && id.isValid() && !(omitResultsFromInactiveProjects() && !id.getProject().isActive())) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns null instead of throwing when an entry cannot be loaded, so the caller moves on to
	 * the next row rather than ending iteration.
	 */
	private final Entry tryToLoadEntry(final DbEntryResult result) {
		try {
			final Entry entry = result.getEntry(Engine.journal.getSdkJournalImpl(), jreq);
			if (entry == null) {
				Debug.db.println("[DbEntryIterator]: unable to load an entry for ", result);
			}
			return entry;
		} catch (AuthenticationException | JournalException e) {
			Debug.logInfo(Debug.db, e, "[DbEntryIterator]: unable to load the entry for the result " + result, jreq.getContext().getCurrentScope());
			return null;
		}
	}

	//
	// another subclass
	//

	private final class DbEntryResultEntryIterator extends GenericEntryIterator {

		private Entry next;
		// once copied: the entries still ahead, read off the shared cursor
		private Iterator<Entry> ahead;

		{
			// Creating an instance reads one entry from the shared cursor. When created from
			// copy(), the cursor is already drained, so this yields null and is then overwritten.
			next = findNext();
		}

		//
		// iterator methods
		//

		@Override
		public final boolean hasNext() {
			if (next == null) {
				return false;
			}
			return true;
		}

		@Override
		public final Entry next() {
			if (hasNext()) {
				final Entry ret = next;
				next = findNext();
				return ret;
			}
			throw new NoSuchElementException();
		}

		@Override
		public final int getSortOrder() {
			// Reports the configured order. The rows themselves are not checked against it.
			return resultSetSortOrder;
		}

		//
		// AbstractIterator
		//

		@Override
		public final EntryIterator copy() {
			// the cursor is shared: read what is left once, and let this iterator and the copy each go through it
			final List<Entry> rest = new ArrayList<>();
			// Holds every remaining entry in memory. After this the cursor is exhausted for all
			// readers.
			for (Entry entry = findNext(); entry != null; entry = findNext()) {
				rest.add(entry);
			}
			// The original and the copy each get their own iterator over the same list, so
			// advancing one does not move the other.
			ahead = rest.iterator();
			final DbEntryResultEntryIterator ret = DbEntryIterator.this.new DbEntryResultEntryIterator();
			// The copy starts at the same current entry as this iterator.
			ret.next = next;
			ret.ahead = rest.iterator();
			return ret;
		}

		//
		// private methods
		//

		private final Entry findNext() {
			// Once a copy has been made, entries come only from the buffered list, never from the
			// cursor.
			if (ahead != null) {
				return ahead.hasNext() ? ahead.next() : null;
			}
			try {
				while (DbEntryIterator.this.hasNext()) {
					final DbEntryResult result = DbEntryIterator.this.next();
					if (result == null) {
						return null;
					}
					final Entry ret = tryToLoadEntry(result);
					if (ret != null) {
						return ret;
					}
				}
			} catch (final SQLException e) {
				// Iterator methods cannot throw checked exceptions, so SQL failures surface as
				// TractionRuntimeException.
				throw new TractionRuntimeException(e);
			}
			return null;
		}

		//
		// other methods
		//

		public final void reset() {
			try {
				DbEntryIterator.this.reset();
			} catch (final SQLException e) {
				throw new TractionRuntimeException(e);
			}
			// After the rewind, reading goes back to the cursor instead of the buffered list.
			ahead = null;
			next = findNext();
		}

	}

}
