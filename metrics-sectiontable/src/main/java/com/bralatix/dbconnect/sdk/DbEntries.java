/*
 * Turns the rows of a database query result into entries and evaluates the tag's child content
 * once for each entry. Tag setup (configuration, attributes, filename, line number) is passed on
 * to an inner Entries tag, so sorting, filters and sticky journal request changes come from the
 * same attributes, but its date, search and meta filters are switched off unless the matching obey
 * attributes are true. handleResults sets the entries.url and entries.type variables, then builds
 * a sticky journal request and from it a local one. It switches the context to this scope, maps
 * result rows to entries through an EntryIdSchema and runs them through a GroupedEntryIterator.
 * Subclasses adjust behaviour through the protected getters and the before/after loop hooks.
 */
package com.bralatix.dbconnect.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.Entries;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.EntryGrouperProviders;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DbEntries extends DbQuery {

  /**
   * Sort codes that getResultSetSortOrder passes on only for the entries types that support them;
   * any other requested sort becomes 0.
   */
  public final static int SORT_DUE_DATE_ASCENDING = 5601;
  public final static int SORT_DUE_DATE_DESCENDING = 5602;
  public final static int SORT_START_DATE_ASCENDING = 5603;
  public final static int SORT_START_DATE_DESCENDING = 5604;
  public final static int SORT_PRIORITY_ASCENDING = 5605;
  public final static int SORT_PRIORITY_DESCENDING = 5606;
  public final static int SORT_ASSIGNEE_USER_ASCENDING = 5607;
  public final static int SORT_ASSIGNEE_USER_DESCENDING = 5608;

  
  /* ======================================================================= *\
      Attribute Constants                                                   
  \* ----------------------------------------------------------------------- */
  
  public final static String ATTR_OBEY_DATE_RANGE = "obeyDateRange";
  public final static String ATTR_OBEY_SEARCH_FILTER = "obeySearchFilter";
  public final static String ATTR_OBEY_META_FILTERS = "obeyMetaFilters";
  /**
   * Unlike the obey flags, which default to false, this flag defaults to true when the attribute
   * is absent.
   */
  public final static String ATTR_OMIT_RESULTS_FROM_INACTIVE_PROJECTS = "omitResultsFromInactiveProjects";
  /**
   * Both this flag and applyOffset fall back to the supportschunking value, so they are on by
   * default only for tags that chunk.
   */
  public final static String ATTR_APPLY_PREVIOUS_CHUNK_LAST_RESULT_ID = "applyPreviousChunkLastResultId";
  public final static String ATTR_APPLY_OFFSET = "applyOffset";
  /**
   * Read by getDbEntryIterator to build the EntryIdSchema; colname is a comma separated list of
   * columns for an ID made from several columns.
   */
  public final static String ATTR_COLTYPE = "coltype";
  public final static String ATTR_COLNAME = "colname";
  
  
  /* ======================================================================= *\
      Inner Classes                                                   
  \* ----------------------------------------------------------------------- */
  
  private final class ModifiedEntriesForDatabaseQuery extends Entries {
    /**
     * The inner tag's own default sort is passed to the outer getSort as the normal fallback, so
     * sort handling stays in DbEntries where subclasses can override it.
     */
    protected final int getSort(Scope scope) {
      return DbEntries.this.getSort(scope, getDefaultSort(scope));
    }
    protected final String getType(Scope scope) {
      return DbEntries.this.getEntriesType(scope);
    }
    @Override
    protected final String getAuthorFilterTypeName(Scope scope) {
      // Returning null here, and in the other gated getters, drops that filter from the query when
      // the matching obey attribute is not true.
      if (DbEntries.this.getObeyMetaFilters(scope)) {
        return super.getAuthorFilterTypeName(scope);
      }
      return null;
    }
    @Override
    protected final String getAuthorIdsSpec(Scope scope) {
      if (DbEntries.this.getObeyMetaFilters(scope)) {
        return super.getAuthorIdsSpec(scope);
      }
      return null;
    }
    /**
     * Only the specific entry types are gated on obeyMetaFilters; getEntryTypeFilterFamily below
     * reads the same entrytypesfilter attribute in every case and does not use defaultFamily.
     */
    protected final String getEntryTypeFilterSpecificTypes(Scope scope) {
      if (DbEntries.this.getObeyMetaFilters(scope)) {
        return getAttributeValue("entrytypesfilter", scope);
      }
      return null;
    }
    protected final String getEntryTypeFilterFamily(
    		Scope scope, String defaultFamily
    ) {
      return getAttributeValue("entrytypesfilter", scope);
    }
    @Override
    protected final String getSdate(Scope scope) {
      if (DbEntries.this.getObeyDateRange(scope)) {
        return super.getSdate(scope);
      }
      return null;
    }
    @Override
    protected final String getEdate(Scope scope) {
      if (DbEntries.this.getObeyDateRange(scope)) {
        return super.getEdate(scope);
      }
      return null;
    }
    /**
     * Routes focus range lookups through the outer class so that a subclass override of
     * getFocusRange also governs the inner tag.
     */
    protected final DateRange getFocusRange(Scope scope) {
      return DbEntries.this.getFocusRange(scope);
    }
    /**
     * Gives the outer getFocusRange direct access to the Entries implementation; calling
     * getFocusRange there instead would bounce between the two classes without end.
     */
    private DateRange getEntriesFocusRange(Scope scope) {
      return super.getFocusRange(scope);
    }
    @Override
    protected final String getSlice(Scope scope) {
      if (DbEntries.this.getObeyDateRange(scope)) {
        return super.getSlice(scope);
      }
      return null;
    }
    @Override
    protected String getDefaultSlice(Scope scope) {
      // When the date range is obeyed and a focus range exists, no default slice is added, so the
      // range alone limits the results.
      if (DbEntries.this.getObeyDateRange(scope) && getFocusRange(scope) != null) {
        return null; // don't add anything, range should be applied.
      } else {
        return super.getDefaultSlice(scope);
      }
    }
    @Override
    protected final String getFind(Scope scope) {
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getFind(scope);
      }
      return null;
    }
    @Override
    protected final String getSearch(Scope scope) {
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getSearch(scope);
      }
      return null;
    }
    @Override
    protected final boolean skipComments(Scope scope) {
      // With search filtering off, comments are never skipped rather than following the inner
      // tag's setting.
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.skipComments(scope);
      }
      return false;
    }
    protected final String getIncludeTypes(Scope scope) {
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getIncludeTypes(scope);
      }
      return null;
    }
    protected final String getExcludeTypes(Scope scope) {
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getExcludeTypes(scope);
      }
      return null;
    }
    @Override
    protected final Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications(Scope scope) {
      // An empty list rather than null is returned, so callers can iterate without a null check.
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getStandardSearchModifications(scope);
      }
      return ImmutableList.of();
    }
    @Override
    protected final Iterable<StickyJournalRequestModifications.SearchModification> getCustomSearchModifications(Scope scope) {
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getCustomSearchModifications(scope);
      }
      return ImmutableList.of();
    }
  }

  /**
   * Each option is read from the tag attributes in the stored scope at the time it is asked for,
   * not when this object is built.
   */
  protected final class DbEntryIteratorOptionsFromTag implements DbEntryIterator.Options {

    private final Scope scope;

    public DbEntryIteratorOptionsFromTag(Scope scope) {
      this.scope = scope;
    }

    @Override
    public final boolean obeyDateRange() {
      return getObeyDateRange(scope);
    }

    @Override
    public final boolean obeySearchFilter() {
      return getObeySearchFilter(scope);
    }

    @Override
    public final boolean obeyMetaFilters() {
      return getObeyMetaFilters(scope);
    }

    @Override
    public final int getResultSetSortOrder() {
      return DbEntries.this.getResultSetSortOrder(scope);
    }

    @Override
    public final boolean omitResultsFromInactiveProjects() {
      return getOmitResultsFromInactiveProjects(scope);
    }

    @Override
    public final boolean applyPreviousChunkLastResultId() {
      return getApplyPreviousChunkLastResultId(scope);
    }

    @Override
    public final boolean applyOffset() {
      return getApplyOffset(scope);
    }
  }

  /* ======================================================================= *\
      Members                                                   
  \* ----------------------------------------------------------------------- */
  private final ModifiedEntriesForDatabaseQuery entries 
    = new ModifiedEntriesForDatabaseQuery();
  
  
  /* ======================================================================= *\
      Overrides                                                   
  \* ----------------------------------------------------------------------- */

  @Override
  public void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    // The inner tag gets the entries sub-namespace under a derived name, so its settings stay
    // apart from those of the outer query tag.
    entries.setConfiguration(
      config.getNamespace("entries").withNewName(config.getName() + ".entries-")
    );
  }
  
  @Override
  public void addAttribute(Attribute attr) {
    super.addAttribute(attr);
    // defaultString turns a null name into an empty string so the switch does not throw; such
    // attributes fall to the default branch and go to the inner tag.
    switch(StringUtils.defaultString(attr.getName())) {
    // Only these names stay off the inner tag; every other attribute, including sort, min, max and
    // supportschunking, is also added there.
    case ATTR_OBEY_DATE_RANGE:
    case ATTR_OBEY_SEARCH_FILTER:
    case ATTR_OBEY_META_FILTERS:
    case ATTR_OMIT_RESULTS_FROM_INACTIVE_PROJECTS:
    case ATTR_COLTYPE:
    case ATTR_COLNAME:
    case "sql":
    case "prepared":
    case "entries.url":
    case "entries.type":
      break;
    default:
      entries.addAttribute(attr);
    }
  }
  
  @Override
  public void setFilename(String filename) {
    super.setFilename(filename);
    entries.setFilename(filename);
  }
  
  @Override
  public void setLineNumber(int lineNumber) {
    super.setLineNumber(lineNumber);
    entries.setLineNumber(lineNumber);
  }

  @Override
  protected final void handleResults(
    Scope parentScope, Scope scope, PrintWriter out, 
    QueryStatementResult queryResult
  ) throws IOException, SQLException {
    // Set before the loop so the child content can read entries.url and entries.type.
    setEntriesStandardValues(scope);
    ResultSet results = queryResult.getResults();
    // The sticky request has to be built first because the local request is a copy of it with list
    // and paging changes added.
    JournalRequest localJreq = getLocalJournalRequest(
      parentScope, scope, 
      getStickyJournalRequest(parentScope, scope)
    );
    /*
     * Things like <var> creation during the loop need the current
     * scope of the context switched to this scope; it is restored afterwards.
     */
    Context context = scope.getContext();
    // The previous scope is restored in the finally block, so it comes back even if the loop fails
    // or the schema is rejected.
    Scope oldscope = setCurrentScope(context, scope);
    try {
      doEntriesLoop(
        scope, parentScope, getDbEntryIterator(
          scope, localJreq, results
        ), localJreq, out
      );
    } catch (InvalidEntryIdSchemaException e) {
      // A schema failure is logged and written into the output as an HTML comment, and no entries
      // are produced.
      String errorMessage = "Failed to identify the schema to use for converting database result rows to entries";
      Debug.logError(e, errorMessage, scope);
      out.print("<!-- XXX Error: " + errorMessage + ": " + e.getMessage() + " -->");
      return;
    } finally {
      setCurrentScope(context, oldscope);
    }
  }
  
  /**
   * Falls back to "#" when the entries.url attribute is absent.
   */
  protected String getEntriesUrl(Scope scope) {
    return getAttributeValue("entries.url", scope, "#");
  }
  
  protected String getEntriesType(Scope scope) {
    return getAttributeValue("entries.type", scope);
  }
  
  protected final JournalRequest getStickyJournalRequest(
    Scope parentScope, Scope scope
  ) {
    // The modifications are applied to what copy() returns, not to the scope's current journal
    // request itself.
    JournalRequest stickyJreq = scope.getCurrentJournalRequest().copy();
    modifyStickyJournalRequest(parentScope, scope, stickyJreq);
    return stickyJreq;
  }

  protected final JournalRequest getLocalJournalRequest(
    Scope parentScope, Scope scope, 
    CJournalRequest stickyJreq
  ) {
    // Applies the list and paging settings to a copy of the sticky request, leaving the sticky
    // request as it was.
    JournalRequest localJreq = stickyJreq.copy();
    modifyLocalJournalRequest(localJreq, parentScope, scope);
    return localJreq;
  }

  @Override
  protected void handleError(
    Scope parentScope, Scope scope, PrintWriter out,
    QueryStatementResult result, Exception cause
  ) throws IOException {
    super.handleError(parentScope, scope, out, result, cause);
    // The standard variables are set on the error path too, so content that reads them still finds
    // values after a failed query.
    setEntriesStandardValues(scope);
  }

  
  /* ======================================================================= *\
    protected Getters                                                  
  \* ----------------------------------------------------------------------- */

  protected String getEntryIdColType(Scope scope) {
    return getAttributeValue(ATTR_COLTYPE, scope);
  }
  
  protected boolean getObeyDateRange(Scope scope) {
    return NativeTypeConversion.string2boolean(
      getAttributeValue(ATTR_OBEY_DATE_RANGE, scope), false
    );
  }

  protected boolean getObeySearchFilter(Scope scope) {
    return NativeTypeConversion.string2boolean(
      getAttributeValue(ATTR_OBEY_SEARCH_FILTER, scope), false
    );
  }

  protected boolean getObeyMetaFilters(Scope scope) {
    return NativeTypeConversion.string2boolean(
      getAttributeValue(ATTR_OBEY_META_FILTERS, scope), false
    );
  }

  protected boolean getOmitResultsFromInactiveProjects(Scope scope) {
    return NativeTypeConversion.string2boolean(
      getAttributeValue(ATTR_OMIT_RESULTS_FROM_INACTIVE_PROJECTS, scope), true
    );
  }

  protected boolean getApplyPreviousChunkLastResultId(Scope scope) {
    return NativeTypeConversion.string2boolean(
      getAttributeValue(ATTR_APPLY_PREVIOUS_CHUNK_LAST_RESULT_ID, scope), 
      supportschunking(scope)
    );
  }

  protected boolean getApplyOffset(Scope scope) {
    return NativeTypeConversion.string2boolean(
      getAttributeValue(ATTR_APPLY_OFFSET, scope), 
      supportschunking(scope)
    );
  }

  /**
   * Gets the column names used for an entry ID if its using an entry ID that's
   * a combination of columns.
   * 
   * @param scope
   * @return the column names to use or null if no multi-component entry ID is
   *    specified.
   */
  protected String[] getEntryIdColNames(Scope scope) {
    // A missing attribute gives null, meaning no multi-column ID; "proj,id" splits into ["proj",
    // "id"], and since parts are not trimmed, "proj, id" gives " id".
    String colNamesSpec = getAttributeValue(ATTR_COLNAME, scope);
    if (colNamesSpec == null) {
      return null;
    }
    return colNamesSpec.split(",");
  }
  
  
  /* ======================================================================= *\
      Protected Methods and Functions                                                   
  \* ----------------------------------------------------------------------- */

  protected boolean supportschunking(Scope scope) {
    // A missing supportschunking attribute falls back to defaultSupportsChunking, which is false
    // here but may be overridden.
    return NativeTypeConversion.stringToBoolean(
      getAttributeValue("supportschunking", scope),
      defaultSupportsChunking(scope)
    );
  }

  protected boolean defaultSupportsChunking(Scope scope) {
    return false;
  }
  
  protected void modifyStickyJournalRequest(
    Scope parentScope, Scope localScope, 
    JournalRequest stickyJreq
  ) {
    // The modifications are looked up from the parent scope and its entries type, but applied to
    // the request in the local scope.
    QueryBuilder.applyStickyJournalRequestModifications(
      entries.getStickyJournalRequestModifications(
        parentScope, getEntriesType(parentScope)
      ), stickyJreq, localScope
    );
  }

  protected void modifyLocalJournalRequest(
    JournalRequest jreq, Scope parentScope, Scope scope
  ) {
    // With chunking, paging comes from the parent scope; otherwise the min and max attributes set
    // the bounds, with -1 as their fallback.
    jreq.setList(getList(parentScope));
    if (supportschunking(scope)) {
      QueryBuilder.modifyJournalRequestForChunking(parentScope, jreq);
    } else {
      QueryBuilder.modifyJournalRequestForNoChunking(
        jreq, getMin(parentScope), getMax(parentScope)
      );
    }
  }
  protected int getMin(Scope scope) {
    return NativeTypeConversion.stringToInt(getAttributeValue("min", scope), -1);
  }
  protected int getMax(Scope scope) {
    return NativeTypeConversion.stringToInt(getAttributeValue("max", scope), -1);
  }
  /**
   * Duplicates are shown by default; this flag is passed to Entries.getOrLoadDuplicatesSet in
   * doEntriesLoop.
   */
  protected boolean showDuplicates(Scope scope) {
    return NativeTypeConversion.stringToBoolean(
      getAttributeValue("duplicates", scope), true
    );
  }
  
  protected GroupedEntryIterator getGroupedEntryIterator(
    DbEntryIterator dbEntryIter, EntryIterator entries, Scope scope, 
    JournalRequest jreq, int max
  ) {
    return GroupedEntryIterator.getInitializedIterator(
      this, jreq, entries, getStandardGroupOptions(scope, max),
      getGrouperProvider(scope, jreq, entries)
    );
  }
  protected GroupedEntryIterator.Options getStandardGroupOptions(
    Scope scope, int max
  ) {
    GroupedEntryIterator.Options groupOptions = getGroupOptions(scope);
    // The max computed in doEntriesLoop replaces whatever getGroupOptions set, while perGroupMax
    // is kept.
    groupOptions.max = max;
    return groupOptions;
  }
  protected GroupedEntryIterator.Options getGroupOptions(Scope scope) {
    GroupedEntryIterator.Options options = new GroupedEntryIterator.Options();
    options.perGroupMax = getPerGroupMax(scope);
    return options;
  }
  
  /**
   * Return the sort order for the result set.
   * 
   * Subclasses can override to provide a default sort requirement for the result
   *  set.
   * A 0 return value (the implementation's default) indicates that no
   *  particular sort order is required of the result set.
   */
  protected int getResultSetSortOrder(Scope scope) {
    // Due date grouping forces ascending due date order whatever sort was requested, matching the
    // due date fallback in getDefaultSort.
    if (groupDueDateSortingInBuckets(scope)) {
      return SORT_DUE_DATE_ASCENDING; 
    } else {
      String entriesType = StringUtils.defaultString(getEntriesType(scope));
      int requestedSortOrder = getStickyJournalRequestModifications(
        scope, entriesType
      ).getSort();
      // A requested sort passes through only for the listed types: SORT_START_DATE_ASCENDING with
      // "events" returns 5603, while with "goals" it breaks out and 0 is returned.
      switch(requestedSortOrder) {
      // Code 2 passes through only for the actfeed type.
      case 2:
        switch(entriesType) {
        case "actfeed":
          return requestedSortOrder;
        }
        break;
      case SORT_DUE_DATE_ASCENDING:
      case SORT_DUE_DATE_DESCENDING:
        switch(entriesType) {
        case "goals":
        case "milestones":
        case "tasks":
          return requestedSortOrder;
        }
        break;
      case SORT_START_DATE_ASCENDING:
      case SORT_START_DATE_DESCENDING:
        switch(entriesType) {
        case "events":
        case "tasks":
          return requestedSortOrder;
        }
        break;
      case SORT_ASSIGNEE_USER_ASCENDING:
      case SORT_ASSIGNEE_USER_DESCENDING:
        switch(entriesType) {
        case "tasks":
          return requestedSortOrder;
        }
        break;
      }
      return 0;
    }
  }

  protected EntryGrouperProvider getGrouperProvider(
    Scope scope, CJournalRequest jrequest, EntryIterator entries
  ) {
    return DbEntryGrouperProviders.getStandardSupported(
      entries,
      getEntryGrouperStandardMode(scope),
      getSdlTagDateFormatter(scope)
    );
  }

  protected boolean groupDueDateSortingInBuckets(Scope scope) {
    return NativeTypeConversion.stringToBoolean(
      getAttributeValue("duedategrouping", scope),
      false
    );
  }
  
  protected int getPerGroupMax(Scope scope) {
    // A missing attribute, or a value of zero or less, means no limit per group: "0" gives
    // Integer.MAX_VALUE, while "5" gives 5.
    int ret = NativeTypeConversion.stringToInt(getAttributeValue("groupmax", scope), Integer.MAX_VALUE);
    if (ret <= 0) {
      ret = Integer.MAX_VALUE;
    }
    return ret;
  }
  
  protected void onBeforeEntriesLoop(Scope scope) {
    //do nothing
  }
  
  protected void onAfterEntriesLoop(Scope scope) {
    //do nothing
  }

  
  /* ======================================================================= *\
      Protected Final Methods                                            
  \* ----------------------------------------------------------------------- */

  @Override
  protected final boolean isForEntries(Scope scope) {
    // Marks this query tag as one that produces entries.
    return true;
  }

  /**
   * Without obeyDateRange there is no focus range, which also keeps getDefaultSlice in the inner
   * tag from dropping its default slice.
   */
  protected DateRange getFocusRange(Scope scope) {
    if (getObeyDateRange(scope)) {
      return entries.getEntriesFocusRange(scope);
    } else {
      return null;
    }
  }
  
  protected int getSort(Scope scope, int normalDefaultSort) {
    // The sort attribute is read from the inner tag, because addAttribute forwards it there.
    return NativeTypeConversion.string2int(
      entries.getAttributeValue(
        "sort", scope
      ),
      getDefaultSort(scope, normalDefaultSort)
    );
  }

  /**
   * Returns -1 when chunking is supported and the original URL specifies a
   *  sort, the due date ascending sort when due date grouping is on, and the
   *  given normal default sort otherwise.
   */
  protected int getDefaultSort(Scope scope, int normalDefaultSort) {
    if (supportschunking(scope)
      && scope.getContext().getOriginalUrl().hasProperty("sort")
    ) {
      return -1;
    }
    // Due date grouping needs due date order so that entries arrive in bucket order.
    if (groupDueDateSortingInBuckets(scope)) {
      return SORT_DUE_DATE_ASCENDING;
    } else {
      return normalDefaultSort;
    }
  }
  
  protected ListContext getList(Scope scope) {
    // Takes the ListContext currently set on the scope, which modifyLocalJournalRequest puts on
    // the request.
    return (ListContext)scope.getCurrent(ListContext.class);
  }
  
  
  /* ======================================================================= *\
      Private Final Methods                                            
  \* ----------------------------------------------------------------------- */
  
  private final void setEntriesStandardValues(Scope scope) {
    // entries.url is always set because it has a "#" fallback; entries.type is set only when the
    // attribute is present.
    scope.setVariable("entries.url", getEntriesUrl(scope));
    String entriesType = getEntriesType(scope);
    if (entriesType != null) {
      scope.setVariable("entries.type", entriesType);
    }
  }

  private final DbEntryIterator getDbEntryIterator(
    Scope scope, JournalRequest jreq, ResultSet results
  ) throws SQLException, InvalidEntryIdSchemaException {
    String colType = getEntryIdColType(scope);
    String[] colNames = getEntryIdColNames(scope);
    // Builds the schema from the result set together with the coltype and colname attributes; an
    // InvalidEntryIdSchemaException is caught in handleResults.
    EntryIdSchema schema = EntryIdSchema.getSchema(results, colType, colNames);
    return DbEntryIterator.getInitializedIterator(
      schema, jreq, results, new DbEntryIteratorOptionsFromTag(scope)
    );
  }
  
  private final void doEntriesLoop(
    Scope scope, Scope parentScope, DbEntryIterator dbEntryIter, 
    JournalRequest jreq, PrintWriter out
  ) throws IOException {
    EntryIterator entries = dbEntryIter.getEntryIterator();
    // The list is registered on the parent scope before the loop and handed to useNext for each
    // entry, so the parent can see which entries were shown.
    List<TractionId> entriesDisplayed = new ArrayList<TractionId>(); 
    Entries.setEntriesDisplayed(parentScope, entriesDisplayed);
    // The duplicates set may be null, so IDs are recorded only when one exists.
    Set<TractionId> duplicates = Entries.getOrLoadDuplicatesSet(
      showDuplicates(scope), scope
    );
    // Chunking is checked against the parent scope here, while modifyLocalJournalRequest checks
    // the tag scope.
    boolean supportsChunking = supportschunking(parentScope);
    int max;
    if (supportsChunking) {
        // With chunking, the limit is what remains after the offset: a maximum of 40 with offset
        // 20 gives 20.
        max = jreq.getMaxResults() - jreq.getResultsOffset();
    } else {
      // Without chunking, the skip attribute is applied to the iterator, and a positive request
      // maximum caps the max attribute: max 50 with a request maximum of 30 gives 30, and a
      // request maximum of 0 leaves 50.
      applySkipAttribute(scope, entries);
      max = getMaxAttribute(scope);
      final int jreqmax = jreq.getMaxResults();
      if (0 < jreqmax && jreqmax < max) {
        max = jreqmax;
      }
    }
    // A negative limit, such as a -1 fallback, means no limit.
    if (max < 0) {
      max = Integer.MAX_VALUE;
    }
    GroupedEntryIterator groupedEntries = getGroupedEntryIterator(
      dbEntryIter, entries, scope, jreq, max
    );
    // Chunk navigation is used only with chunking; it counts each entry the loop uses.
    ChunkNavigation chunkNav = supportsChunking ? 
      scope.getContext().getTractionView().getChunkNavigation()
    : null;
    onBeforeEntriesLoop(scope);
    while(groupedEntries.hasNext()) {
      // When the grouped iterator says to stop, the loop ends; if it stopped at the max, the
      // request is marked as having more results so later paging knows there are more.
      if (groupedEntries.shouldContinueLoop(scope)) {
        TractionId usedId = groupedEntries.useNext(scope, entriesDisplayed);
        Entries.setDocumentType(scope, DocumentType.ENTRY);
        if (chunkNav != null) {
          chunkNav.countResult();
        }
        evalChildren(scope, out);
        // The ID is recorded after the child content runs, so later tags sharing the set can skip
        // this entry.
        if (duplicates != null) {
          duplicates.add(usedId);
        }
      } else {
        if (scope.getLoopState().isMaxed()) {
          jreq.setHadMoreResults(true);
        }
        break;
      }
    }
    onAfterEntriesLoop(scope);
    // Runs after the after loop hook and gets the grouped iterator's loop counter, so content
    // meant for no results can depend on how many entries were used.
    evalNones(groupedEntries.getLoopCounter(), scope, out);
  }
  

  private EntryGrouperProviders.StandardMode getEntryGrouperStandardMode(
    Scope scope
  ) {
    // The grouping attribute picks the mode; without it, due date grouping falls back to
    // completion status and due date, and otherwise to DEFAULT.
    return EntryGrouperProviders.StandardMode.get(
      getAttributeValue("grouping", scope),
      groupDueDateSortingInBuckets(scope) ? 
        EntryGrouperProviders.StandardMode.COMPLETION_STATUS_AND_DUE_DATE 
      : EntryGrouperProviders.StandardMode.DEFAULT
    );
  }
}
