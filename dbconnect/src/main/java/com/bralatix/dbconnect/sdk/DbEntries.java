package com.bralatix.dbconnect.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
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

/**
 * Query tag that turns result rows into entries and evaluates nested content once per entry. It
 * reads the standard filter attributes through a nested Entries whose filters are switched by the
 * obey* attributes.
 */
public class DbEntries extends DbQuery {
  
  /**
   * Due date ascending order sort 
   */
  public static final int SORT_DUE_DATE_ASCENDING = 5601;
  
  /**
   * Due date descending order sort 
   */
  public static final int SORT_DUE_DATE_DESCENDING = 5602;
  
  /**
   * Start date ascending order sort 
   */
  public static final int SORT_START_DATE_ASCENDING = 5603;
  
  /**
   * Start date descending order sort 
   */
  public static final int SORT_START_DATE_DESCENDING = 5604;
  
  /**
   * Priority ascending order sort 
   */
  public static final int SORT_PRIORITY_ASCENDING = 5605;
  
  /**
   * Priority descending order sort 
   */
  public static final int SORT_PRIORITY_DESCENDING = 5606;
  
  /**
   * Assignee user ascending order sort 
   */
  public static final int SORT_ASSIGNEE_USER_ASCENDING = 5607;
  
  /**
   * Assignee user descending order sort 
   */
  public static final int SORT_ASSIGNEE_USER_DESCENDING = 5608;
  
  /**
   * Optional attribute for evaluating date range
   * <br/> If true, sdate, edate and slice attributes are considered and evaluated
   */
  public static final String ATTR_OBEY_DATE_RANGE  = "obeyDateRange";
  
  /**
   * Optional attribute for evaluating search parameter
   * <br/> If true, find and search attributes are considered and evaluated
   */
  public static final String ATTR_OBEY_SEARCH_FILTER  = "obeySearchFilter";
  
  /**
   * Optional attribute for evaluating entry meta related parameters, for example the author and entry type filters
   * <br/> If true, the author filter and entrytypesfilter are considered and evaluated
   */
  public static final String ATTR_OBEY_META_FILTERS  = "obeyMetaFilters";
  
  /**
   * Optional attribute for omiting results from inactive projects
   * <br/> If true, results from inactive projects are excluded. Default is true.
   */
  public static final String ATTR_OMIT_RESULTS_FROM_INACTIVE_PROJECTS  = "omitResultsFromInactiveProjects";
  
	/**
	 * Optional attribute for controlling whether to apply the previous chunk's last result id.
	 * <p>Default is true for chunking, false otherwise.<p>
	 */
	public static final String ATTR_APPLY_PREVIOUS_CHUNK_LAST_RESULT_ID = "applyPreviousChunkLastResultId";
	
	/**
	 * Optional attribute for controlling whether to apply the results offset.
	 * <p>
	 * Default is true for chunking, false otherwise.
	 * </p>
	 */
	public static final String ATTR_APPLY_OFFSET = "applyOffset";
  
	/**
	 * Optional attribute
	 * <br/> Type of the entry id column(s).
	 */
	public static final String ATTR_COLTYPE = "coltype";
	
	/**
	 * Optional attribute
	 * <br/> Comma separated names of the entry id column(s).
	 */
	public static final String ATTR_COLNAME = "colname";
	
	/**
	 * Nested {@link Entries} that reads the filter attributes not handled by this tag,
	 * honouring the obey* switches of the enclosing {@link DbEntries}.
	 *
	 */
	private final class ModifiedEntriesForDatabaseQuery extends Entries {

		/**
		 * @see {@link Entries#Entries(Configuration)}
		 */
		private ModifiedEntriesForDatabaseQuery(Configuration config) {
			super(config);
		}
		
		/**
		 * Delegates work to {@link DbEntries#getSort(Scope, int)}
		 */
		protected final int getSort(Scope scope) {
			// Routes Entries' default sort through DbEntries, so the chunking and
			// due-date-grouping rules in getDefaultSort apply.
			return DbEntries.this.getSort(scope, getDefaultSort(scope));
		}
		
		/**
		 * Delegates work to {@link DbEntries#getEntriesType(Scope)}
		 */
		protected final String getType(Scope scope) {
			return DbEntries.this.getEntriesType(scope);
		}

		/**
		 * {@inheritDoc}
		 * <br/>
		 * Implements this to return null if {@link DbEntries#getObeyMetaFilters(Scope)} returns false.
		 */
		@Override
		protected final String getAuthorFilterTypeName(Scope scope) {
		  if (DbEntries.this.getObeyMetaFilters(scope)) {
		    return super.getAuthorFilterTypeName(scope);
		  }
		  return null;
		}

		/**
		 * {@inheritDoc}
		 * <br/>
		 * Implements this to return null if {@link DbEntries#getObeyMetaFilters(Scope)} returns false.
		 */
		@Override
		protected final String getAuthorIdsSpec(Scope scope) {
		  if (DbEntries.this.getObeyMetaFilters(scope)) {
		    return super.getAuthorIdsSpec(scope);
		  }
		  return null;
		}
		
		/**
		 * Returns the entrytypesfilter attribute, or null if {@link DbEntries#getObeyMetaFilters(Scope)} returns false.
		 */
		protected final String getEntryTypeFilterSpecificTypes(Scope scope) {
		  if (DbEntries.this.getObeyMetaFilters(scope)) {
		    // Reads the attribute from this nested tag, which receives every attribute that
		    // DbEntries.addAttribute does not hold back.
		    return getAttributeValue("entrytypesfilter", scope);
		  }
		  return null;
		}
		
		/**
		 * Returns the entrytypesfilter attribute ignoring defaultFamily.
		 */
		protected final String getEntryTypeFilterFamily(Scope scope, String defaultFamily) {
		  /*
		   * Defaults are ignored here; the attribute must be set explicitly.
		   */
		  return getAttributeValue("entrytypesfilter", scope);
		}

    /**
     * {@inheritDoc}
     * <br/>
     * Implements this to return null if {@link DbEntries#getObeyDateRange(Scope)} returns false.
     */
	@Override
    protected final String getSdate(Scope scope) {
      if (DbEntries.this.getObeyDateRange(scope)) {
        return super.getSdate(scope);
      }
      return null;
    }

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements this to return null if {@link DbEntries#getObeyDateRange(Scope)} returns false.
	 */
	@Override
    protected final String getEdate(Scope scope) {
		if (DbEntries.this.getObeyDateRange(scope)) {
			return super.getEdate(scope);
		}
		return null;
    }
	
	/**
	 * Delegates work to {@link DbEntries#getFocusRange(Scope)}
	 */
	protected final DateRange getFocusRange(Scope scope) {
		// Goes through DbEntries, so the focus range is null whenever the date range is not
		// obeyed.
		return DbEntries.this.getFocusRange(scope);
	}

	/**
	 * The focus range as {@link Entries} reads it, for {@link DbEntries#getFocusRange(Scope)}.
	 */
	private DateRange getEntriesFocusRange(Scope scope) {
		// Calls Entries' own implementation. Calling getFocusRange here would loop back through
		// DbEntries.getFocusRange without end.
		return super.getFocusRange(scope);
	}

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements this to return null if {@link DbEntries#getObeyDateRange(Scope)} returns false.
	 */
	@Override
    protected final String getSlice(Scope scope) {
		if (DbEntries.this.getObeyDateRange(scope)) {
			return super.getSlice(scope);
		}
		return null;
    }

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements to return null if the date range is obeyed and a focus range is present.
	 */
	@Override
	protected String getDefaultSlice(Scope scope) {
	  // No default slice is supplied when the date range is obeyed and a focus range exists.
	  if (DbEntries.this.getObeyDateRange(scope) && getFocusRange(scope) != null) {
      return null;
      
	  }
		return super.getDefaultSlice(scope);
	}

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements this to return null if {@link DbEntries#getObeySearchFilter(Scope)} returns false.
	 */
	@Override
	protected final String getFind(Scope scope) {
		if (DbEntries.this.getObeySearchFilter(scope)) {
			return super.getFind(scope);
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements this to return null if {@link DbEntries#getObeySearchFilter(Scope)} returns false.
	 */
	@Override
	protected final String getSearch(Scope scope) {
		if (DbEntries.this.getObeySearchFilter(scope)) {
			return super.getSearch(scope);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements this to return super value unless {@link DbEntries#getObeySearchFilter(Scope)} returns false.
	 */
	@Override
	protected final boolean skipComments(Scope scope) {
		if (DbEntries.this.getObeySearchFilter(scope)) {
			return super.skipComments(scope);
		}
		// When the search filter is not obeyed, comments are never skipped.
		return false;
	}

	/**
	 * Returns null if {@link DbEntries#getObeySearchFilter(Scope)} returns false.
	 */
	protected final String getIncludeTypes(Scope scope) {
		if (DbEntries.this.getObeySearchFilter(scope)) {
			return super.getIncludeTypes(scope);
		}
		return null;
	}

	/**
	 * Returns null if {@link DbEntries#getObeySearchFilter(Scope)} returns false.
	 */
	protected final String getExcludeTypes(Scope scope) {
		if (DbEntries.this.getObeySearchFilter(scope)) {
			return super.getExcludeTypes(scope);
		}
		return null;
	}

    /**
     * {@inheritDoc}
     * <br/>
     * Implements this to return empty iterable if {@link DbEntries#getObeySearchFilter(Scope)} returns false.
     */
	@Override
    protected final Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications(Scope scope) {
      if (DbEntries.this.getObeySearchFilter(scope)) {
        return super.getStandardSearchModifications(scope);
      }
      // Returns an empty list rather than null, so callers can iterate without a check.
      return ImmutableList.of();
    }
	
	/**
	 * {@inheritDoc}
	 * <br/>
	 * Implements this to return empty iterable if {@link DbEntries#getObeySearchFilter(Scope)} returns false.
	 */
	@Override
    protected final Iterable<StickyJournalRequestModifications.SearchModification> getCustomSearchModifications(Scope scope) {
		if (DbEntries.this.getObeySearchFilter(scope)) {
			return super.getCustomSearchModifications(scope);
		}
		return ImmutableList.of();
    }
	
	/**
	 * Returns the suggestedMaxCandidates attribute, defaulting to the current journal request's
	 * suggested max candidate results.
	 */
  public final int getSuggestedMaxCandidateResults(Scope scope) {
    return getIntAttributeValue("suggestedMaxCandidates", scope, scope.getCurrentJournalRequest().getSuggestedMaxCandidateResults());
  }
}
	
	/**
	 * Options are re-read from the tag attributes in the captured scope on every call, not fixed
	 * when the object is created.
	 */
	protected final class DbEntryIteratorOptionsFromTag implements DbEntryIterator.Options {
		private final Scope scope;
		
		/**
		 * Creates options read from the tag attributes within the given scope.
		 * @param scope
		 */
		public DbEntryIteratorOptionsFromTag(Scope scope) {
			this.scope = scope;
		}

		@Override
		public final boolean obeyDateRange() {
			return DbEntries.this.getObeyDateRange(scope);
		}

		@Override
		public final boolean obeySearchFilter() {
			return DbEntries.this.getObeySearchFilter(scope);
		}

		@Override
		public final boolean obeyMetaFilters() {
			return DbEntries.this.getObeyMetaFilters(scope);
		}

		@Override
		public final int getResultSetSortOrder() {
			return DbEntries.this.getResultSetSortOrder(scope);
		}

		@Override
		public final boolean omitResultsFromInactiveProjects() {
			return DbEntries.this.getOmitResultsFromInactiveProjects(scope);
		}
	  
		@Override
		public final boolean applyPreviousChunkLastResultId() {
			return DbEntries.this.getApplyPreviousChunkLastResultId(scope);
		}
		
    @Override
    public final boolean applyOffset() {
      return DbEntries.this.getApplyOffset(scope);
    }
	}
	
	private final ModifiedEntriesForDatabaseQuery entries;
	
	/**
	 * @see {@link DbQuery#DbQuery(Configuration)}
	 */
	public DbEntries(Configuration config) {
		super(config);
		// The nested Entries reads the "entries" namespace and is named with an ".entries-"
		// suffix.
		entries = new ModifiedEntriesForDatabaseQuery(config.getNamespace("entries")
						.withNewName(config.getName() + ".entries-"));
	}

  /**
   * {@inheritDoc}
   */
	@Override
	public void addAttribute(Attribute attr) {
		// Every attribute reaches DbQuery. Those listed below are kept from the nested Entries,
		// and removing one from the list lets Entries read it too.
		super.addAttribute(attr);
    switch (StringUtils.defaultString(attr.getName())) {
		// Do not pass these to the nested Entries object.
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
			break;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFilename(String filename) {
		super.setFilename(filename);
		entries.setFilename(filename);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLineNumber(int lineNumber) {
		super.setLineNumber(lineNumber);
		entries.setLineNumber(lineNumber);
	}

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Updates the scope with
	 *  
	 * <ul>
	 * <li> value of {@link #getStickyJournalRequest} for the current journal request. 
	 * <li> instance of local type {@link DbEntryIteratorOptionsFromTag} against class {@link DbEntryIteratorOptionsFromTag}.
	 * </ul>
	 */
  @Override
	protected final void modifyScope(Scope parentScope, Scope scope) {
		// After this, reads of the current journal request in this scope see the sticky request,
		// including those in getResultSetSortOrder and getMaxResultsPerFetch.
		scope.setCurrentJournalRequest(getStickyJournalRequest(parentScope, scope));
		// Stored so that getMaxResultsPerFetch finds it; without it that method uses a flat
		// multiplier of 3.
		scope.setCurrent(DbEntryIteratorOptionsFromTag.class, new DbEntryIteratorOptionsFromTag(scope));
	}
  
	/**
	 * {@inheritDoc}
	 * <br/>
	 * Note use of scope in evaluating JournalRequest.
	 */
	@Override
	protected final void handleResults(Scope parentScope, Scope scope, PrintWriter out, QueryStatementResult queryResult) throws IOException, SQLException {
		// This is the sticky request set in modifyScope. The local request derived from it adds
		// the list and the chunking or min/max limits for this loop only.
		CJournalRequest stickyJreq = scope.getCurrentJournalRequest();
		setEntriesStandardValues(scope);
		
		ResultSet results = queryResult.getResults();  
		JournalRequest localJreq = getLocalJournalRequest(parentScope, scope, stickyJreq);
		
		Context context = scope.getContext();
		// The context runs in this scope for the loop, and its earlier scope is restored when the
		// resource closes.
		try (Resource scopeChange = context.changeScope(scope)) {
			doEntriesLoop(scope, parentScope, getDbEntryIterator(scope, localJreq, results), localJreq, out);
		} catch (InvalidEntryIdSchemaException e) {
			final String errorMessage = "Failed to identify the schema to use for converting database result rows to entries";
			Debug.logError(e, errorMessage, scope);
			out.print("<!-- XXX Error: " + errorMessage + ": " + e.getMessage() + " -->" );
		}
	}

	/**
	 * Value returned by attribute "entries.url" within the given scope, if not return "#" by default.
	 * 
	 * @param scope
	 */
	protected String getEntriesUrl(Scope scope) {
		return getAttributeValue("entries.url", scope, "#");
	}
	
	/**
	 * Value returned by attribute "entries.type" within the given scope.
	 * @param scope
	 * @return
	 */
	protected String getEntriesType(Scope scope) {
		return getAttributeValue("entries.type", scope);
	}
	
	/**
	 * A copy of the current journal request with the sticky modifications applied.
	 * <br/>
	 * Here the current journal request is used as base and then modified via
	 * {@link DbEntries#modifyStickyJournalRequest(Scope, Scope, JournalRequest)}.
	 * <br/>
	 * Note use of scope in evaluating JournalRequest.
	 *
	 * @param parentScope
	 * @param scope primary use is for referring to current journal request
	 * @return a copy of current journal request modified through access to local modifiers 
	 */
	protected final JournalRequest getStickyJournalRequest(Scope parentScope, Scope scope) {
		JournalRequest stickyJreq = scope.getCurrentJournalRequest().copy();
		modifyStickyJournalRequest(parentScope, scope, stickyJreq);
		return stickyJreq;
	}
	
	/**
	 * 
	 * A journal request modified by local and parent scope.
	 * <br/>
	 * Here the sticky journal request is used as base and then modified via
	 * {@link DbEntries#modifyLocalJournalRequest(JournalRequest, Scope, Scope)}.
	 * <br/>
	 * Note use of scope in evaluating JournalRequest.
	 * 
	 * @param parentScope
	 * @param scope
	 * @param stickyJreq value usually derived via {@link DbEntries#getStickyJournalRequest}.
	 * @return a copy of the sticky journal request modified through access to local modifiers 
	 */
	protected final JournalRequest getLocalJournalRequest(Scope parentScope, Scope scope, CJournalRequest stickyJreq) {
		JournalRequest localJreq = stickyJreq.copy();
		modifyLocalJournalRequest(localJreq, parentScope, scope);
		return localJreq;
	}
	
	/**
	 * {@inheritDoc}
	 * <br/>
	 * Also sets the standard entries variables on the scope.
	 */
	@Override
	protected void handleError(Scope parentScope, Scope scope, PrintWriter out, QueryStatementResult result, Exception cause) throws IOException {
		// Also sets entries.url and entries.type after a failed query, so failure content can use
		// them.
		super.handleError(parentScope, scope, out, result, cause);
		setEntriesStandardValues(scope);
	}
	
	/**
	 * Returns the attribute {@value DbEntries#ATTR_COLTYPE} against the given {@link Scope}.
	 * 
	 * @param scope
	 * @return
	 * @see #getEntryIdColNames(Scope)
	 */
	protected String getEntryIdColType(Scope scope) {
		return getAttributeValue(ATTR_COLTYPE, scope);
	}
	
	/**
	 * Returns the boolean attribute {@value #ATTR_OBEY_DATE_RANGE} within given {@link Scope}
	 * @param scope
	 * @return
	 */
	protected boolean getObeyDateRange(Scope scope) {
		return getBooleanAttributeValue(ATTR_OBEY_DATE_RANGE, scope);
	}
	
	/**
	 * Returns the boolean attribute {@value #ATTR_OBEY_SEARCH_FILTER} within given {@link Scope}
	 * @param scope
	 * @return
	 */
	protected boolean getObeySearchFilter(Scope scope) {
		return getBooleanAttributeValue(ATTR_OBEY_SEARCH_FILTER, scope);
	}
	
	/**
	 * Returns the boolean attribute {@value #ATTR_OBEY_META_FILTERS} within given {@link Scope}
	 * @param scope
	 * @return
	 */
	protected boolean getObeyMetaFilters(Scope scope) {
		return getBooleanAttributeValue(ATTR_OBEY_META_FILTERS, scope);
	}
	
	/**
	 * Returns the boolean attribute {@value #ATTR_OMIT_RESULTS_FROM_INACTIVE_PROJECTS} within given {@link Scope}
	 * @param scope
	 * @return
	 */
	protected boolean getOmitResultsFromInactiveProjects(Scope scope) {
		// Defaults to true, unlike the other obey* attributes.
		return getBooleanAttributeValue(ATTR_OMIT_RESULTS_FROM_INACTIVE_PROJECTS, scope, true);
	}
	
	protected final boolean useChunking(Scope scope) {
		return QueryBuilder.useChunking(scope, getChunkSupportMode(scope));
	}
	
	protected boolean getApplyPreviousChunkLastResultId(Scope scope) {
		// Both this and applyOffset default to whether chunking is in use.
		return getBooleanAttributeValue(ATTR_APPLY_PREVIOUS_CHUNK_LAST_RESULT_ID, scope, useChunking(scope));
	}
	
	protected boolean getApplyOffset(Scope scope) {
		return getBooleanAttributeValue(ATTR_APPLY_OFFSET, scope, useChunking(scope));
	}
	
	/**
	 * Returns an array against the attribute {@value #ATTR_COLNAME}.
	 * @param scope
	 * @return entryIdColNames, or null if the attribute is not set
	 * @see #getEntryIdColType(Scope)
	 */
	protected String[] getEntryIdColNames(Scope scope) {
	  final String colNamesSpec = this.getAttributeValue(ATTR_COLNAME, scope);
	  if (colNamesSpec == null)
		  return null;
	  // Names are split on commas as given, with spaces kept: "a, b" gives "a" and " b".
	  return colNamesSpec.split(",");
	}
	
	/**
	 * Delegates to {@link Entries#getChunkSupportMode} with {@link #getDefaultChunkSupportChunking(Scope)} as default.
	 * @param scope
	 */
	protected EnableFeatureMode getChunkSupportMode(Scope scope) {
		return Entries.getChunkSupportMode(this, scope, getDefaultChunkSupportChunking(scope));
	}
	
	/**
	 * By default returns {@link EnableFeatureMode#NO}
	 * @param scope
	 */
	protected EnableFeatureMode getDefaultChunkSupportChunking(Scope scope) {
		// Subclasses override this to enable chunking by default.
		return EnableFeatureMode.NO;
	}
	
	/**
	 * Delegates work to composite modifier {@link Entries#getStickyJournalRequestModifications(Scope, String)} 
	 * <p>Note use of scope in evaluating JournalRequest.</p>
	 * 
	 * @param parentScope
	 * @param localScope used to reference local effective journal request
	 * @param stickyJreq
	 */
	protected void modifyStickyJournalRequest(Scope parentScope, Scope localScope, JournalRequest stickyJreq) {
		// The modifications and the entries type are read from the parent scope, but are applied
		// with the local scope.
		QueryBuilder.applyStickyJournalRequestModifications(entries.getStickyJournalRequestModifications(parentScope, getEntriesType(parentScope)), stickyJreq, localScope);
	}

	/**
	 * Sets the list from {@code parentScope} and modifies the request for chunking.
	 * 
	 * <p>If {@link #useChunking(Scope)} returns true, then {@link QueryBuilder#modifyJournalRequestForChunking(Scope, JournalRequest)},
	 * else {@link QueryBuilder#modifyJournalRequestForNoChunking(JournalRequest, int, int)}.
	 *</p>
	 *
	 * @param jreq
	 * @param parentScope
	 * @param scope used to decide on chunking
	 * 
	 */
	protected void modifyLocalJournalRequest(JournalRequest jreq, Scope parentScope, Scope scope) {
		// The list comes from the parent scope's current ListContext and may be null.
		jreq.setList(getList(parentScope));
		if (useChunking(scope)) {
			QueryBuilder.modifyJournalRequestForChunking(parentScope, jreq);
		}
		else {
			// Absent min or max attributes arrive here as -1.
			QueryBuilder.modifyJournalRequestForNoChunking(jreq, getMin(parentScope), getMax(parentScope));
		}
	}
	
	/**
	 * Obtains min attribute "min" against the parent scope {@code scope}.
	 * 
	 * @param scope parent (or secondary scope)
	 * @return -1 if not found
	 * @see QueryBuilder#modifyJournalRequestForNoChunking(JournalRequest, int, int)
	 */
	protected int getMin(Scope scope) {
		return getIntAttributeValue("min", scope, -1);
	}
	
	/**
   * Obtains max attribute "max" against the parent scope {@code scope}.
   * 
   * @param scope parent (or secondary scope)
   * @return -1 if not found
   * @see QueryBuilder#modifyJournalRequestForNoChunking(JournalRequest, int, int)
   */
	protected int getMax(Scope scope) {
		return getIntAttributeValue("max", scope, -1);
	}
	
	/**
   * Obtains boolean attribute "duplicates" against the given scope {@code scope}.
   * 
   * @param scope 
   * @return true by default
   */
	protected boolean showDuplicates(Scope scope) {
		return getBooleanAttributeValue("duplicates", scope, true);
	}
	
	protected GroupedEntryIterator getGroupedEntryIterator(DbEntryIterator dbEntryIter, EntryIterator entries, Scope scope, JournalRequest jreq, int max) {
		return GroupedEntryIterator.getInitializedIterator(this, jreq, entries, getStandardGroupOptions(scope, max), getGrouperProvider(scope, jreq, entries));
	}
	/**
	 * By default returns {@link #getGroupOptions(Scope)} with max option set as {@code max}.
	 */
	protected GroupedEntryIterator.Options getStandardGroupOptions(Scope scope, int max) {
		GroupedEntryIterator.Options groupOptions = getGroupOptions(scope);
		// The caller's max replaces whatever getGroupOptions set; getGroupOptions itself sets only
		// perGroupMax.
		groupOptions.max = max;
		return groupOptions;
	}
	
	protected GroupedEntryIterator.Options getGroupOptions(Scope scope) {
		GroupedEntryIterator.Options options = new GroupedEntryIterator.Options();
		options.perGroupMax = getPerGroupMax(scope);
		return options;
	}

	/*
	 * ==============================================================================
	 *  Begin Methods: getResultSetSortOrder
	 * ==============================================================================
	 */
	
	/**
	 * Returns {@link #SORT_DUE_DATE_ASCENDING} when due date grouping is on; otherwise the current journal
	 * request sort order if the result set supports it for the entries type, else 0.
	 * @see DbEntryIterator#getInitializedIterator(EntryIdSchema, JournalRequest, ResultSet, DbEntryIterator.Options)
	 */
	protected int getResultSetSortOrder(Scope scope) {
		// Due date grouping forces due date ascending order, whatever sort was requested.
		if (groupDueDateSortingInBuckets(scope)) {
			return SORT_DUE_DATE_ASCENDING;
		}
		
    // A null type becomes "", which matches no type below and so yields 0.
    final String entriesType = StringUtils.defaultString(getEntriesType(scope));
    final int requestedSortOrder = scope.getCurrentJournalRequest().getSortOrder();
    int resultSetSortOrder;
    // The requested order is kept only for entry types listed under it, and any other combination
    // gives 0. For example, 5607 with "tasks" stays 5607, but 5607 with "goals" gives 0.
    switch (requestedSortOrder) {
    case 2:
      switch (entriesType) {
      case "actfeed":
        resultSetSortOrder = requestedSortOrder;
        break;
      default:
        resultSetSortOrder = 0;
        break;
      }
      break;
    case SORT_DUE_DATE_ASCENDING:
    case SORT_DUE_DATE_DESCENDING:
      switch (entriesType) {
      case "goals":
      case "milestones":
      case "tasks":
        resultSetSortOrder = requestedSortOrder;
        break;
      default:
        resultSetSortOrder = 0;
        break;
      }
      break;
    case SORT_START_DATE_ASCENDING:
    case SORT_START_DATE_DESCENDING:
      switch (entriesType) {
      case "tasks":
      case "events":
        resultSetSortOrder = requestedSortOrder;
        break;
      default:
        resultSetSortOrder = 0;
        break;
      }
      break;
    case SORT_ASSIGNEE_USER_ASCENDING:
    case SORT_ASSIGNEE_USER_DESCENDING:
      switch (entriesType) {
      case "tasks":
        resultSetSortOrder = requestedSortOrder;
        break;
      default:
        resultSetSortOrder = 0;
        break;
      }
      break;
    default:
      resultSetSortOrder = 0;
    }
    return resultSetSortOrder;
	}
	
	/*
	 * ==============================================================================
	 *  End Methods: getResultSetSortOrder
	 * ==============================================================================
	 */
	
	/**
	 * By default returns the provider from {@link DbEntryGrouperProviders#getStandardSupported}.
	 */
	protected EntryGrouperProvider getGrouperProvider(Scope scope, CJournalRequest jrequest, EntryIterator entries) {
		return DbEntryGrouperProviders.getStandardSupported(entries, getEntryGrouperStandardMode(scope), getSdlTagDateFormatter(scope));
	}
	
	protected boolean groupDueDateSortingInBuckets(Scope scope) {
		return getBooleanAttributeValue("duedategrouping", scope);
	}

	protected int getPerGroupMax(Scope scope) {
		final int ret = getIntAttributeValue("groupmax", scope);
		// A groupmax of zero or less means no per-group limit.
		if (ret <= 0) {
			return Integer.MAX_VALUE;
		}
		return ret;
	}
	
	/**
	 * By default does nothing.
	 * @param scope
	 */
	protected void onBeforeEntriesLoop(Scope scope) {
		;// no-op
	}
	
	/**
	 * By default does nothing.
	 * @param scope
	 */
	protected void onAfterEntriesLoop(Scope scope) {
		;// no-op
	}
	
	/**
	 * Always returns true
	 */
	@Override
	protected final boolean isForEntries(Scope parentScope, Scope scope) {
		return true;
	}
	
	/**
	 * Returns the suggested max candidate results when the result set sort order differs from the requested one, else 0.
	 */
	@Override
	protected int getMaxTotalResultSetSize(Scope parentScope, Scope scope) {
		final int requestedSortOrder = scope.getCurrentJournalRequest().getSortOrder();
		final int resultSetSortOrder = getResultSetSortOrder(scope);
		// When the result set order differs from the requested order, the total is bounded by the
		// suggested max candidates. This happens, for example, with due date grouping or an
		// unsupported type.
		if (requestedSortOrder != resultSetSortOrder) {
			return entries.getSuggestedMaxCandidateResults(scope);
		}
		
		return 0;
	}
	
	/**
	 * Returns the maximum results per fetch based upon what information is present in the {@link JournalRequest} instance.
	 * <br/>
	 * If no {@link DbEntryIteratorOptionsFromTag} instance is present in the given {@link Scope},
	 * the muliplier is 3.
	 * <br/>
	 * Otherwise the default multipler is 2.
	 * Then the following considerations are applied:
	 * <br/>
	 * <ul>
	 * <li>+1 if the date range is obeyed and the focus range is not all time
	 * <li>+1 each for an author filter and an entry type filter, if meta filters are obeyed
	 * <li>+1 if the search filter is obeyed and search is active, then +2 each for fulltext, non-empty filters and non-empty label terms
	 * </ul>
	 * The result is at least 1000.
	 */
	@Override
	protected int getMaxResultsPerFetch(Scope parentScope, Scope scope) {
		// Example: maxResults 50, a date range obeyed with a limited focus range, and an active
		// fulltext search give 2+1+1+2 = 6. That is 300, raised to the floor of 1000.
		DbEntryIteratorOptionsFromTag options = (DbEntryIteratorOptionsFromTag) scope.getCurrent(DbEntryIteratorOptionsFromTag.class);
		int multiplier;
		// Without stored options, the flat multiplier is used and no filter is inspected.
		if (options == null) {
			multiplier = 3;
		}
		else {
			multiplier = 2;
			CJournalRequest jrequest = scope.getCurrentJournalRequest();
			if (options.obeyDateRange() && !jrequest.getFocusRange().isAllTime()) {
				++ multiplier;
			}
			if (options.obeyMetaFilters()) {
				if (jrequest.hasAuthorFilter())
					++ multiplier;
				if (jrequest.hasIndexEntryTypeFilter())
					++ multiplier;
			}
			if (options.obeySearchFilter() && jrequest.getSearchActive()) {
				++ multiplier;
				SearchExpression search = jrequest.getSearch();
				if (search.isFulltext()) {
					multiplier += 2;
				}
				if (!search.getFilters().isEmpty()) {
					multiplier += 2;
				}
				if (!search.getLabelTerms().isEmpty()) {
					multiplier += 2;
				}
			}
		}
		
		return Math.max(scope.getCurrentJournalRequest().getMaxResults() * multiplier, 1000);
	}

	protected DateRange getFocusRange(Scope scope) {
		if (getObeyDateRange(scope)) {
			return entries.getEntriesFocusRange(scope);
		}
		return null;
	}
	
	/**
	 * Reads the "sort" attribute through the nested {@link Entries}.
	 * <br/>
	 * The default is {@code normalDefaultSort} modified via {@link #getDefaultSort(Scope, int)}.
	 * @param scope
	 * @param normalDefaultSort
	 */
	protected int getSort(Scope scope, int normalDefaultSort) {
		// "sort" is read from the nested Entries, since addAttribute passes it there.
		return entries.getIntAttributeValue("sort", scope, getDefaultSort(scope, normalDefaultSort));
	}
	
	/**
	 * Returns -1 when chunking and the original URL has a sort property,
	 * {@link #SORT_DUE_DATE_ASCENDING} when {@link #groupDueDateSortingInBuckets(Scope)} returns true,
	 * else {@code normalDefaultSort}.
	 * 
	 * @param scope
	 * @param normalDefaultSort
	 */
	protected int getDefaultSort(Scope scope, int normalDefaultSort) {
		// While chunking with a "sort" property in the original URL, -1 is the default, ahead of
		// due date grouping.
		if (useChunking(scope) && scope.getContext().getOriginalUrl().hasProperty("sort")) {
			return -1;
		}
		
		if (groupDueDateSortingInBuckets(scope)) {
			return SORT_DUE_DATE_ASCENDING;
		}
		
		return normalDefaultSort;
	}
	
	protected ListContext getList(Scope scope) {
    return (ListContext) scope.getCurrent(ListContext.class);
  }
	
	private final void setEntriesStandardValues(Scope scope) {
		// entries.url falls back to "#". entries.type is left unset when the attribute is absent.
		scope.setVariable("entries.url", getEntriesUrl(scope));
		final String entriesType = getEntriesType(scope); 
		if (entriesType != null)
			scope.setVariable("entries.type", entriesType);
	}
	
	private final DbEntryIterator getDbEntryIterator(Scope scope, JournalRequest jreq, ResultSet results) throws SQLException, InvalidEntryIdSchemaException {
		final String colType = getEntryIdColType(scope);
		final String[] colNames = getEntryIdColNames(scope);
		// The schema comes from the result set plus coltype and colname. A failure here is handled
		// in handleResults.
		final EntryIdSchema schema = EntryIdSchema.getSchema(results, colType, colNames);
		return DbEntryIterator.getInitializedIterator(
			schema,
			jreq, 
			results,
			(DbEntryIterator.Options) scope.getOrCreateCurrent(DbEntryIteratorOptionsFromTag.class, () -> new DbEntryIteratorOptionsFromTag(scope))
		);
	}

	private final void doEntriesLoop(Scope scope, Scope parentScope, DbEntryIterator dbEntryIter, JournalRequest jreq, PrintWriter out) throws IOException {
		final EntryIterator entries = dbEntryIter.getEntryIterator();
		final List<TractionId> entriesDisplayed = new ArrayList<TractionId>();
		// The list is published in the parent scope before the loop, and the same list is passed
		// to useNext for each entry.
		Entries.setEntriesDisplayed(parentScope, entriesDisplayed);
		// The duplicates set may be null; ids are added to it only after the children were
		// evaluated.
		final Set<TractionId> duplicates = Entries.getOrLoadDuplicatesSet(showDuplicates(scope), scope);
		// Chunking is decided from the parent scope here.
		final boolean useChunking = useChunking(parentScope);
		int max;
  	if (useChunking) {
  		// Example: maxResults 100 with resultsOffset 60 leaves 40 for this chunk.
  		max = jreq.getMaxResults() - jreq.getResultsOffset();
  	}
  	else {
  		// Skip is applied only when not chunking. A positive journal request limit lowers the max
  		// attribute: a max of 50 with a limit of 20 gives 20, but with 0 stays 50.
  		applySkipAttribute(scope, entries);
  		max = getMaxAttribute(scope);
  		final int jreqmax = jreq.getMaxResults();
  		if (0 < jreqmax && jreqmax < max)
  			max = jreqmax;
  	}
  	
  	// A negative max, such as an offset larger than maxResults while chunking, means no limit.
  	if (max < 0)
  		max = Integer.MAX_VALUE;
  	
  	final GroupedEntryIterator groupedEntries = getGroupedEntryIterator(dbEntryIter, entries, scope, jreq, max);
		// Results are counted for chunk navigation only while chunking.
		final ChunkNavigation chunkNav = useChunking ? scope.getContext().getTractionView().getChunkNavigation() : null;
		onBeforeEntriesLoop(scope);
		while (groupedEntries.hasNext()) {
			if (groupedEntries.shouldContinueLoop(scope)) {
				final TractionId usedId = groupedEntries.useNext(scope, entriesDisplayed);
				Entries.setDocumentType(scope, DocumentType.entryType());
				if (chunkNav != null) {
					chunkNav.countResult();
				}
				evalChildren(scope, out);
				if (duplicates != null) {
					duplicates.add(usedId);
				}
			}
			else {
      	// Stopped by the loop limit: more results exist than were shown
      	if (scope.getLoopState().isMaxed()) {
      		// Only a loop stopped at its maximum marks the request as having more results; other
      		// stops just end the loop.
      		jreq.setHadMoreResults(true);
      	}
				break;
			}
		}
		onAfterEntriesLoop(scope);
		// The LoopNone content receives the number of entries shown, which is 0 when none were
		// shown.
		evalNones(groupedEntries.getLoopCounter(), scope, out);
	}
	
	private EntryGrouperProviders.StandardMode getEntryGrouperStandardMode(Scope scope) {
		// An unset "grouping" falls back to completion status and due date when due date grouping
		// is on, else to the default mode.
		return EntryGrouperProviders.StandardMode.get(getAttributeValue("grouping", scope), 
				groupDueDateSortingInBuckets(scope) ?  EntryGrouperProviders.StandardMode.COMPLETION_STATUS_AND_DUE_DATE : EntryGrouperProviders.StandardMode.DEFAULT);
	}
}
