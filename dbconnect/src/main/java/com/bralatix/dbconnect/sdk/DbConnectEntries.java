package com.bralatix.dbconnect.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.query.tag.JournalRequestTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.lang.LoopNone;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.ResourceUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Combines a db.connect tag, a journalrequest tag and a db.entries tag into a
 * single loop tag. Attributes are distributed to the inner tags by name, and
 * the entries are evaluated once both the journal request and the database
 * connection have been set up. If either cannot be set up, the failure
 * content is evaluated instead.
 */
public class DbConnectEntries extends LoopTag {

	/**
	* Provides the Connection object to perform the query.
	*/
	private final DbConnect dbConnect;

	/**
	* Retrieves the journal request information required for this tag to
	* iterate.
	*/
	private final JournalRequestTag journalRequestTag;

	/**
	* Iterates over the entries matching the scope and search criteria.
	*/
	private final DbEntries dbEntries;

	/**
	* DbEntries keyed by project id and record number.
	*/
	public static class CustomDbEntries extends DbEntries {
		/**
		* Constructor.
		*
		* @param config tag attributes during the prepare-to-execute phase.
		*/
		public CustomDbEntries(Configuration config) {
			// Passes the configuration through unchanged; the enclosing tag has already narrowed
			// it to the "db.entries" namespace.
			super(config);
		}

		/**
		* @param scope dynamic state for locating the entries.
		* @return boolean always true, the search filter is obeyed.
		*/
		@Override
		protected boolean getObeySearchFilter(Scope scope){
			return true;
		}

		/**
		* @param scope dynamic state for locating the entries.
		* @return boolean true when the current journal request includes all
		*			projects.
		*/
		@Override
		protected boolean getOmitResultsFromInactiveProjects(Scope scope){
			CJournalRequest jrequest = scope.getCurrentJournalRequest();
			// Results from inactive projects are omitted only when the request covers all
			// projects, whatever the omitResultsFromInactiveProjects attribute says.
			if (jrequest.includesAllProjects()) {
				return true;
			}
			return false;
		}

		/**
		* @return String column type of the ID column in user-readable tables.
		*/
		@Override
		protected String getEntryIdColType(Scope scope){
			// Fixed values replace the coltype and colname attributes, so those attributes have no
			// effect on this tag.
			return "projidrecid";
		}

		/**
		* @return String[] columns to use for user-readable table keys.
		*/
		@Override
		protected String[] getEntryIdColNames(Scope scope){
			return new String[]{"projid", "rec"};
		}
	}

	/**
	 * Convenience constructor for the standard implementation.
	 *
	 * @param config tag attributes during the prepare-to-execute phase.
	 */
	public DbConnectEntries(Configuration config) {
		// Each inner tag reads its own prefixed namespace ("db.entries", "db.connect",
		// "journalrequest") and is named after this tag with a matching suffix.
		this(
			config,
			new CustomDbEntries(config.getNamespace(
				"db.entries").withNewName(
					config.getName() + ".db.entries-")));
	}

	/**
	 * Constructor.
	 *
	 * @param config tag attributes during the prepare-to-execute phase.
	 * @param dbEntries dependency that iterates over the entries.
	 */
	public DbConnectEntries(Configuration config, DbEntries dbEntries) {
		super(config);
		this.dbEntries = dbEntries;
		dbConnect = new DbConnect(
			config.getNamespace(
				"db.connect").withNewName(
					config.getName() + ".db.connect-"));
		journalRequestTag = new JournalRequestTag(
			config.getNamespace(
				"journalrequest").withNewName(
					config.getName() + ".journalrequest-"));
	}

	/**
	* Called at time of construction, passes the attribute on to the inner
	* tags that use it.
	*
	* @param attribute the current XML attribute being populated.
	*/
	@Override
	public void addAttribute(Attribute attribute) {
		// Plain attributes are routed by name. A null name becomes "" and falls to the journal
		// request.
		switch (StringUtils.defaultString(attribute.getName())) {
			// Attributes that belong to the entries tag
			case "supportschunking":
			case "max":
			case "min":
			case "groupmax":
			case "duplicates":
			case "grouping":
			case "duedategrouping":
			case "failure":
			case "sql":
				dbEntries.addAttribute(attribute);
				break;
			// For both
			case "sort":
			case "proj":
				journalRequestTag.addAttribute(attribute);
				dbEntries.addAttribute(attribute);
				break;
			// Attributes that belong to the connect tag
			case "driver":
			case "url":
			case "user":
			case "username":
			case "password":
			case DbConnect.ATTR_SERIAL_CONNECTION:
			case DbConnect.ATTR_TRANSACTION_ISOLATION_LEVEL:
			case DbConnect.ATTR_CONNECTION_OVERRIDE:
				dbConnect.addAttribute(attribute);
				break;
			// All others belong to the query
			default:
				journalRequestTag.addAttribute(attribute);
		}
	}

	/**
	* Passes the child on to the entries tag.
	*
	* @param child direct node that was just finished being added as a
	*				child to this element.
	*/
	@Override
	public final void addChild(Template child) {
		// All children are kept by dbEntries, whose eval renders them; this tag stores none of its
		// own.
		dbEntries.addChild(child);
	}

	/**
	* Passes the children on to the entries tag.
	*
	* @param newChildren the list of child tags that are about to replace the
	*				original children.
	*/
	@Override
	public final void setChildren(List<Template> newChildren) {
		dbEntries.setChildren(newChildren);
	}

	/**
	* Whether this tag's evaluation list should include nested tags.
	*
	* @return boolean always true.
	*/
	@Override
	public final boolean hasChildren() {
		// Reports true because the nested content exists, even though it is stored in dbEntries.
		return true;
	}

	/**
	* Returns the LoopNone children of the entries tag.
	*
	* @param scope the section to use as dynamic attribute values.
	* @param canCacheResult passed on to the entries tag.
	* @return the LoopNone instances to use as children during evaluation.
	*/
	@Override
	public List<LoopNone> getVirtualLoopNoneChildren(
		Scope scope,
		boolean[] canCacheResult)
	{
		return dbEntries.getVirtualLoopNoneChildren(scope, canCacheResult);
	}

	/**
	* Stores the file name here and in the inner tags so that it can be
	* included in any exceptions that occur when processing the tag.
	*
	* @param filename name of the file containing the tag declaration.
	*/
	@Override
	public void setFilename(String filename) {
		super.setFilename(filename);
		dbConnect.setFilename(filename);
		journalRequestTag.setFilename(filename);
		dbEntries.setFilename(filename);
	}

	/**
	* Stores the line number here and in the inner tags so that it can be
	* included in any exceptions that occur when processing the tag.
	*
	* @param lineNumber the line number of the file containing the tag
	*				declaration.
	*/
	@Override
	public void setLineNumber(int lineNumber) {
		super.setLineNumber(lineNumber);
		dbConnect.setLineNumber(lineNumber);
		journalRequestTag.setLineNumber(lineNumber);
		dbEntries.setLineNumber(lineNumber);
	}

	/**
	 * Uses the parsed tag logic to transfer the results of the queries to
	 * nested content.
	 *
	 * @param scope the section to use as dynamic attribute values.
	 * @param out inline tags append string data to this stream.
	 *
	 * @exception IOException when writing directly to the output stream is
	 *				unavoidable.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Resource.LoadAttemptResult result = tryToSetUpResource(scope);
		if (result.wasSuccessful()) {
			// Closing the combined resource releases both the journal request and the connection
			// after the entries are evaluated, even when eval throws.
			try (Resource resource = result.getResource()) {
				dbEntries.eval(scope, out);
			}
		} else {
			// When either resource fails, the LoopNone content is evaluated with a loop count of
			// 0.
			evalNones(0, scope, out);
		}
	}

	/**
	* Loads the journal request and then the database connection, closing
	* the journal request again if the connection fails.
	*
	* @param scope dynamic evaluation variables.
	* @return Resource.LoadAttemptResult holding both resources, or the
	*			first failure.
	*/
	private final Resource.LoadAttemptResult tryToSetUpResource(Scope scope) {
		// The journal request is loaded before the connection, so a journal request failure never
		// opens a connection.
		Resource.LoadAttemptResult jreqResult =
			journalRequestTag.tryToLoadResource(scope);
		if (!jreqResult.wasSuccessful()) {
			return jreqResult;
		}
		Resource.LoadAttemptResult dbResult =
			dbConnect.tryToLoadResource(scope);
		if (!dbResult.wasSuccessful()) {
			// The journal request is already open at this point and must be closed here, because
			// the caller only receives the failure.
			jreqResult.getResource().close();
			return dbResult;
		}
		// The combined result holds both resources, journal request first.
		return ResourceUtil.createSuccessfulResult(
			ImmutableList.of(jreqResult.getResource(), dbResult.getResource()));
	}
}
