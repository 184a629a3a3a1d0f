// Stand-in for the host server's SDK: the journal request: projects, sort, max results and offset, focus range, filters and search.
package tsi.sdk;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class JournalRequest_ implements JournalRequest {

    public final Context ctx;
    private final RendererSet rendererSet;
    private List<Project> projects;
    private int sortOrder;
    private int maxResults;
    private int resultsOffset;
    private DateRange focusRange = DateRange.ALL_TIME;
    private MetaFilters filters = NO_FILTERS;
    private SearchExpression search;
    private Predicate<Entry> customFilter;
    private ListContext list;
    private boolean hadMoreResults;

    public JournalRequest_(Context ctx, RendererSet rendererSet) {
        this.ctx = ctx;
        this.rendererSet = rendererSet;
    }

    /**
     * Applies the request properties that are given: proj (project names or ids, comma-separated), sort, max,
     * offset, sdate/edate/slice, author (with authorfilter=exclude to leave those authors out), types, find or search.
     */
    public JournalRequest_ apply(GetProperty p) {
        if (p.getProperty("proj") != null) {
            List<Project> list = new ArrayList<>();
            for (String name : p.getProperty("proj").split(",")) {
                list.add(name.trim().matches("\\d+") ? ctx.getSdkFactory().createProject(Short.parseShort(name.trim()))
                    : ctx.getSdkFactory().createProject(name.trim()));
            }
            setProjects(list);
        }
        sortOrder = NativeTypeConversion.stringToInt(p.getProperty("sort"), sortOrder);
        maxResults = NativeTypeConversion.stringToInt(p.getProperty("max"), maxResults);
        resultsOffset = NativeTypeConversion.stringToInt(p.getProperty("offset"), resultsOffset);
        if (p.getProperty("sdate") != null || p.getProperty("edate") != null || p.getProperty("slice") != null) {
            try {
                focusRange = DateRange.fromSpec(p.getProperty("sdate"), p.getProperty("edate"), p.getProperty("slice"));
            } catch (DateTimeParseException | NumberFormatException e) {
                if (!(p instanceof CTractionUrl)) {
                    throw e;
                }
                // Not a date in the page URL (its edate=month is read by other tags): the focus range stays as it was.
            }
        }
        if (p.getProperty("author") != null || p.getProperty("types") != null) {
            filters = new MetaFilters(lowerCaseSet(p.getProperty("author")), "exclude".equalsIgnoreCase(p.getProperty("authorfilter")),
                lowerCaseSet(p.getProperty("types")));
        }
        String find = p.getProperty("find") != null ? p.getProperty("find") : p.getProperty("search");
        if (find != null) {
            setSearch(new SearchExpression(find));
        }
        return this;
    }

    private static Set<String> lowerCaseSet(String commaSeparated) {
        Set<String> ret = new LinkedHashSet<>();
        if (commaSeparated != null) {
            Arrays.stream(commaSeparated.split(",")).map(s -> s.trim().toLowerCase()).filter(s -> !s.isEmpty()).forEach(ret::add);
        }
        return ret;
    }

    @Override
    public JournalRequest_ copy() {
        JournalRequest_ ret = new JournalRequest_(ctx, rendererSet);
        ret.projects = projects;
        ret.sortOrder = sortOrder;
        ret.maxResults = maxResults;
        ret.resultsOffset = resultsOffset;
        ret.focusRange = focusRange;
        ret.filters = filters;
        ret.search = search;
        ret.customFilter = customFilter;
        ret.list = list;
        return ret;
    }

    /** A copy whose own changes leave this request as it is. */
    public JournalRequest_ createChildRequest() {
        return copy();
    }

    @Override
    public Context getContext() {
        return ctx;
    }

    @Override
    public boolean includesAllProjects() {
        return projects == null;
    }

    @Override
    public Project getOnlyProject() {
        return projects != null && projects.size() == 1 ? projects.get(0) : null;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public int getResultsOffset() {
        return resultsOffset;
    }

    @Override
    public int getSuggestedMaxCandidateResults() {
        return 0;
    }

    @Override
    public DateRange getFocusRange() {
        return focusRange;
    }

    @Override
    public boolean hasAuthorFilter() {
        return filters.hasAuthorFilter();
    }

    @Override
    public boolean hasIndexEntryTypeFilter() {
        return filters.hasTypeFilter();
    }

    public MetaFilters getFilters() {
        return filters;
    }

    @Override
    public boolean getSearchActive() {
        return search != null;
    }

    @Override
    public SearchExpression getSearch() {
        return search;
    }

    public Predicate<Entry> getCustomFilter() {
        return customFilter;
    }

    @Override
    public RendererSet getRendererSet() {
        return rendererSet;
    }

    @Override
    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public void setResultsOffset(int offset) {
        this.resultsOffset = offset;
    }

    @Override
    public void setFocusRange(DateRange range) {
        this.focusRange = range;
    }

    @Override
    public void setFilters(MetaFilters filters) {
        this.filters = filters;
    }

    @Override
    public void setSearch(SearchExpression search) {
        this.search = search;
    }

    @Override
    public void deactivateSearch() {
        this.search = null;
    }

    @Override
    public void addConjunctionOrSetCustomFilter(Predicate<Entry> filter) {
        customFilter = customFilter == null ? filter : customFilter.and(filter);
    }

    @Override
    public void setList(ListContext list) {
        this.list = list;
    }

    @Override
    public void setHadMoreResults(boolean hadMoreResults) {
        this.hadMoreResults = hadMoreResults;
    }
}
