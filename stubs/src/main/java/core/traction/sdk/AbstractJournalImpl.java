// Stand-in for the host server's SDK: the journal: entries built from query rows, its wrapper of entry iterators, its auxiliary database.
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.MissingObjectException;

import core.traction.sdk.db.SimpleJdbcParameters;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import tsi.sdk.JournalRequest_;

/** @param <E> the entries it serves. */
public class AbstractJournalImpl<E extends Entry> {

    private final GetProperty auxiliaryJdbc;
    private final GetProperty defaultProjectSettings;

    public AbstractJournalImpl(GetProperty auxiliaryJdbc, GetProperty defaultProjectSettings) {
        this.auxiliaryJdbc = auxiliaryJdbc;
        this.defaultProjectSettings = defaultProjectSettings;
    }

    public AbstractJournalImpl<E> getSdkJournalImpl() {
        return this;
    }

    /** The journal's auxiliary database. */
    public JdbcParameters getAuxiliaryJdbcVal() {
        JdbcParameters ret = SimpleJdbcParameters.loadInstanceForDriver(auxiliaryJdbc);
        if (ret == null) {
            throw new MissingObjectException("The journal has no auxiliary database.");
        }
        return ret;
    }

    public GetProperty getDefaultProjectSettings(Context context) {
        return defaultProjectSettings;
    }

    public Entry getEntry(TractionId id, JournalRequest_ jreq, Map<String, String> row) throws AuthenticationException, JournalException {
        return new Entry(id, jreq, row);
    }

    /**
     * Applies what the options ask: the search, meta (author/type) and the request's custom filter, the start
     * offset and the result cap (max results counted from the start); the other options pass entries through.
     */
    public EntryIterator wrapEntryIterator(EntryIterator entries, JournalRequest_ jreq, Set<StandardIteratorWrapperOption> options) {
        return new FilteredEntryIterator(entries, jreq, options);
    }

    private static final class FilteredEntryIterator extends GenericEntryIterator {
        private final EntryIterator source;
        private final JournalRequest_ jreq;
        private final Set<StandardIteratorWrapperOption> options;
        private int accepted;
        private Entry next;

        private FilteredEntryIterator(EntryIterator source, JournalRequest_ jreq, Set<StandardIteratorWrapperOption> options) {
            this.source = source;
            this.jreq = jreq;
            this.options = options;
            advance();
            if (options.contains(StandardIteratorWrapperOption.SKIP_TO_START_OFFSET)) {
                while (next != null && accepted <= jreq.getResultsOffset()) {
                    advance();
                }
            }
        }

        private FilteredEntryIterator(FilteredEntryIterator at, EntryIterator source) {
            this.source = source;
            this.jreq = at.jreq;
            this.options = at.options;
            this.accepted = at.accepted;
            this.next = at.next;
        }

        private boolean accepts(Entry entry) {
            return (!options.contains(StandardIteratorWrapperOption.SEARCH_FILTER) || !jreq.getSearchActive() || jreq.getSearch().matches(entry))
                && (!options.contains(StandardIteratorWrapperOption.META_FILTER) || jreq.getFilters().accepts(entry))
                && (jreq.getCustomFilter() == null || jreq.getCustomFilter().test(entry));
        }

        private void advance() {
            next = null;
            while (source.hasNext()) {
                Entry entry = source.next();
                if (accepts(entry)) {
                    next = entry;
                    accepted++;
                    return;
                }
            }
        }

        @Override
        public boolean hasNext() {
            boolean capped = options.contains(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP) && jreq.getMaxResults() > 0
                && accepted > jreq.getMaxResults();
            return next != null && !capped;
        }

        @Override
        public Entry next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Entry ret = next;
            advance();
            return ret;
        }

        @Override
        public int getSortOrder() {
            return source.getSortOrder();
        }

        /** Goes on from where this one is: the same next entry and count, over a copy of the source. */
        @Override
        public EntryIterator copy() {
            return new FilteredEntryIterator(this, source.copy());
        }
    }
}
