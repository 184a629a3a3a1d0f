// Stand-in for the host server's SDK: the entries tag's attribute reading (sort, projects, date range, filters, search) and page-wide entry state.
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableList;

import tsi.sdk.JournalRequest_;

public class Entries extends Tag {

    private static final String VAR_SHOWN = "_entries.shown";
    private static final String VAR_DUPLICATES = "_entries.duplicates";

    public Entries(Configuration config) {
        super(config);
    }

    public static EnableFeatureMode getChunkSupportMode(Tag tag, Scope scope, EnableFeatureMode defaultMode) {
        String value = tag.getAttributeValue("supportschunking", scope);
        return value == null ? defaultMode : tag.getBooleanAttributeValue("supportschunking", scope) ? EnableFeatureMode.YES : EnableFeatureMode.NO;
    }

    public static void setEntriesDisplayed(Scope scope, List<TractionId> displayed) {
        scope.setVariable("entries.displayed", displayed);
    }

    public static void setDocumentType(Scope scope, DocumentType type) {
        scope.setCurrent(DocumentType.class, type);
    }

    /**
     * Where duplicates are not shown, the page-wide set of entries shown so far by such loops, which the loop
     * of this scope leaves out; null where they are shown.
     */
    @SuppressWarnings("unchecked")
    public static Set<TractionId> getOrLoadDuplicatesSet(boolean showDuplicates, Scope scope) {
        Set<TractionId> ret = null;
        if (!showDuplicates) {
            ret = (Set<TractionId>) scope.getGlobalVariable(VAR_SHOWN);
            if (ret == null) {
                ret = new LinkedHashSet<>();
                scope.setGlobalVariable(VAR_SHOWN, ret);
            }
        }
        scope.setVariable(VAR_DUPLICATES, ret);
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static Set<TractionId> getDuplicatesSet(Scope scope) {
        return (Set<TractionId>) scope.getVariable(VAR_DUPLICATES);
    }

    /** The changes the attributes make to the request: projects, sort, date range, author and type filters, search. */
    public StickyJournalRequestModifications getStickyJournalRequestModifications(Scope scope, String type) {
        StickyJournalRequestModifications ret = new StickyJournalRequestModifications();
        Map<String, String> props = new HashMap<>();
        props.put("proj", getAttributeValue("proj", scope));
        props.put("sort", String.valueOf(getSort(scope)));
        props.put("sdate", getSdate(scope));
        props.put("edate", getEdate(scope));
        String slice = getSlice(scope);
        props.put("slice", slice != null ? slice : getDefaultSlice(scope));
        props.put("author", getAuthorIdsSpec(scope));
        props.put("authorfilter", getAuthorFilterTypeName(scope));
        props.put("types", getEntryTypeFilterSpecificTypes(scope));
        props.values().removeIf(v -> v == null);
        ret.add(jreq -> ((JournalRequest_) jreq).apply(new MapPropertyStore(getName(), props)));
        getStandardSearchModifications(scope).forEach(ret::add);
        getCustomSearchModifications(scope).forEach(ret::add);
        return ret;
    }

    protected int getSort(Scope scope) {
        return getIntAttributeValue("sort", scope, getDefaultSort(scope));
    }

    /** The current request's sort order. */
    protected int getDefaultSort(Scope scope) {
        return scope.getCurrentJournalRequest().getSortOrder();
    }

    protected String getType(Scope scope) {
        return getAttributeValue("type", scope);
    }

    protected String getAuthorFilterTypeName(Scope scope) {
        return getAttributeValue("authorfilter", scope);
    }

    protected String getAuthorIdsSpec(Scope scope) {
        return getAttributeValue("author", scope);
    }

    protected String getEntryTypeFilterSpecificTypes(Scope scope) {
        return getAttributeValue("types", scope);
    }

    protected String getSdate(Scope scope) {
        return getAttributeValue("sdate", scope);
    }

    protected String getEdate(Scope scope) {
        return getAttributeValue("edate", scope);
    }

    protected String getSlice(Scope scope) {
        return getAttributeValue("slice", scope);
    }

    /** The slice used where the slice attribute is not given. */
    protected String getDefaultSlice(Scope scope) {
        return null;
    }

    /** The focus range that the sdate, edate and slice attributes give, or null where none of them is given. */
    protected DateRange getFocusRange(Scope scope) {
        String sdate = getSdate(scope);
        String edate = getEdate(scope);
        String slice = getSlice(scope);
        return sdate == null && edate == null && slice == null ? null : DateRange.fromSpec(sdate, edate, slice);
    }

    protected String getFind(Scope scope) {
        return getAttributeValue("find", scope);
    }

    protected String getSearch(Scope scope) {
        return getAttributeValue("search", scope);
    }

    protected boolean skipComments(Scope scope) {
        return getBooleanAttributeValue("skipcomments", scope);
    }

    /** The document types a search is limited to. */
    protected String getIncludeTypes(Scope scope) {
        return getAttributeValue("includetypes", scope);
    }

    /** The document types a search leaves out. */
    protected String getExcludeTypes(Scope scope) {
        return getAttributeValue("excludetypes", scope);
    }

    /** A search from the find attribute, else the search attribute. */
    protected Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications(Scope scope) {
        String find = getFind(scope) != null ? getFind(scope) : getSearch(scope);
        if (find == null) {
            return ImmutableList.of();
        }
        SearchExpression search = new SearchExpression(find);
        return ImmutableList.of(jreq -> jreq.setSearch(search));
    }

    protected Iterable<StickyJournalRequestModifications.SearchModification> getCustomSearchModifications(Scope scope) {
        return ImmutableList.of();
    }
}
