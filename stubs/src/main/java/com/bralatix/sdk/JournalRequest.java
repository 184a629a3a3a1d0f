// Stand-in for the host server's SDK: a journal request that can be changed.
package com.bralatix.sdk;

import com.bralatix.sdk.list.ListContext;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public interface JournalRequest extends CJournalRequest {

    /** The author and entry type filters; empty sets filter nothing. */
    final class MetaFilters {
        final Set<String> authors;
        final boolean excludeAuthors;
        final Set<String> types;

        public MetaFilters(Set<String> authors, boolean excludeAuthors, Set<String> types) {
            this.authors = authors;
            this.excludeAuthors = excludeAuthors;
            this.types = types;
        }

        public boolean hasAuthorFilter() {
            return !authors.isEmpty();
        }

        public boolean hasTypeFilter() {
            return !types.isEmpty();
        }

        public boolean accepts(Entry entry) {
            boolean listed = entry.getAuthor() != null && authors.contains(entry.getAuthor().toLowerCase());
            return (authors.isEmpty() || listed != excludeAuthors)
                && (types.isEmpty() || entry.getType() != null && types.contains(entry.getType().toLowerCase()));
        }
    }

    MetaFilters NO_FILTERS = new MetaFilters(Set.of(), false, Set.of());

    void setProjects(List<Project> projects);

    void setSortOrder(int sortOrder);

    void setMaxResults(int maxResults);

    void setResultsOffset(int offset);

    void setFocusRange(DateRange range);

    void setFilters(MetaFilters filters);

    void setSearch(SearchExpression search);

    void deactivateSearch();

    void addConjunctionOrSetCustomFilter(Predicate<Entry> filter);

    void setList(ListContext list);

    void setHadMoreResults(boolean hadMoreResults);
}
