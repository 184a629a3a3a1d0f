/*
 * Runs the SQL given in the tag's "sql" attribute and loops over the rows, evaluating the tag's
 * children once per row in a child scope where that row's column values are the current query
 * result. Failures go through a handling mode read from the "failure" attribute, with LOG_ERROR as
 * the default. A DbQueryFinished tag with the same id can set a global flag during the loop.
 * Subclasses hook in through modifyScope, handleResults, handleError and the size and entry
 * settings handed to the statement factory.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.db.QueryStatementResultProvider;
import com.bralatix.sdk.db.SqlQueryFromAttributeSdlStatementFactory;
import com.bralatix.sdk.db.StatementExecutor;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.db.StatementResult;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbQuery extends LoopTag {

    public static final String ATTR_SQL = "sql";

    private static final String VAR_RESULT_SET_METADATA = "_db.resultSetMetaData";
    
    public static final void setCurrentResultSetMetaData(Scope scope, ResultSetMetaData metaData) {
        scope.setVariable(VAR_RESULT_SET_METADATA, metaData);
    }
    
    public final static void defaultHandleError(final String tagOrOpName, final Scope scope, final StatementResult queryResult, Exception cause,
    	final DbQueryFailureHandlingMode failureMode) {
   		// A null cause is replaced by a generic SQLException naming the tag or operation, so every
   		// mode has something to record or log.
   		if (cause == null) {
    		cause = new SQLException(tagOrOpName + " failed (no details available).");
    	}
    	// failureMode must not be null, because switching on a null enum throws
    	// NullPointerException; of the four modes only ERROR throws, the others record or log and
    	// return.
    	switch (failureMode) {
    	case SILENT:
    		JdbcUtil.setLastError(scope, cause);
    		Debug.sdl.println("Ignoring " + tagOrOpName + " error ", cause, " (silent failure mode).");
    		break;
    	case LOG_WARNING:
  			JdbcUtil.defaultHandleWarning(cause, tagOrOpName + " encountered an error", queryResult.getSql(), scope);
    		break;
    	case ERROR:
  			JdbcUtil.logError(cause, tagOrOpName + " encountered an error", queryResult.getSql(), scope);
    		throw new TractionRuntimeException("The database query failed.", cause);
    	case LOG_ERROR:
    		JdbcUtil.defaultHandleError(cause, tagOrOpName + " encountered an error", queryResult.getSql(), scope);
    		break;
    	default:
    		break;
    	}
    }

    //
    // OBJECT-LEVEL
    //

    public DbQuery(Configuration config) {
        super(config);
    }

    //
    // TAG METHODS
    //


    @Override
    public final void eval(final Scope parentScope, PrintWriter out) throws IOException {
        final Scope scope = parentScope.create(this);
        // modifyScope runs before the statement factory is built, so the size and entry hooks,
        // which also receive scope, see its changes.
        modifyScope(parentScope, scope);
        final StatementExecutor<QueryStatementResult> query = StatementExecutor.getInstance(getStatementFactory(parentScope, scope), QueryStatementResultProvider.getInstance());
        query.run();
        final QueryStatementResult queryResult = query.getResult();
        // An SQLException raised while reading rows goes to the same handler with that exception
        // as its cause, and finally closes the result on every path, including the throw in ERROR
        // mode.
        try {
	        if (queryResult.failed()) {
	        	handleError(parentScope, scope, out, queryResult);
	    		// A failed query reaches evalNones with a count of 0, the same count an empty
	    		// result set gives.
	    		evalNones(0, scope, out);	//  TODO: i don't know if this is correct to call this...
	        } else {
	        	handleResults(parentScope, scope, out, queryResult);
	        }
        } catch (final SQLException e) {
        	// TODO: really not sure about this
        	handleError(parentScope, scope, out, queryResult, e);
        } finally {
        	IOUtil.close(queryResult);
        }
    }

    //
    // protected methods
    //

    protected void modifyScope(Scope parentScope, Scope scope) {
    	// do nothing
    }
    
    protected void handleError(final Scope parentScope, final Scope scope, final PrintWriter out, QueryStatementResult queryResult) throws IOException {
    	handleError(parentScope, scope, out, queryResult, queryResult.getFatalException());
    }

    protected void handleError(final Scope parentScope, final Scope scope, final PrintWriter out, final QueryStatementResult queryResult, Exception cause) throws IOException {
    	defaultHandleError(getName(), scope, queryResult, cause, getQueryFailureHandlingMode(parentScope));
    }

    protected DbQueryFailureHandlingMode getQueryFailureHandlingMode(final Scope parentScope) {
    	// The mode is read from the parent scope's "failure" attribute, with LOG_ERROR passed as
    	// the default.
    	return ObjectsUtil.enumFromString(DbQueryFailureHandlingMode.class, getAttributeValue("failure", parentScope), DbQueryFailureHandlingMode.LOG_ERROR);
    }

    /**
     * intercept this if your class of DbQuery wants to handle SQL results in some way rather than the default (i.e. looping through with each row
     * passed into children)
     *
     * @param scope
     * @param out
     * @param queryResult
     * @throws IOException
     * @throws SQLException
     */
    protected void handleResults(final Scope parentScope, final Scope scope, final PrintWriter out, final QueryStatementResult queryResult) throws IOException, SQLException {
    	final ResultSet resultSet = queryResult.getResults();
        Debug.jdbc.println(" - result set type #: ", resultSet.getType());
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final int numcols = metaData.getColumnCount();
        int loopcounter = 0, max = getMaxAttribute(scope);
        final String queryId = getAttributeValue("id", scope);
        final String queryIdVariable = DbQueryFinished.getQueryIdVariable(queryId);
    	// The cursor stays one row ahead: each row is copied into a map before next() is called
    	// again, so whether another row exists is known when shouldContinueLoop runs. With two
    	// rows, the first pass copies row 1 and advances to row 2 (hasNext true); the second
    	// copies row 2, the advance returns false, and hasNext is false.
    	boolean cursorAdvanced = resultSet.next();
        while (cursorAdvanced) {
        	// A fresh map is built for each row, keyed by column name; if two columns share a
        	// name, the later column's value wins.
        	final Map<String, String> currentResult = new HashMap<String, String>();
        	for (int i = 1; i <= numcols; i++) {
            	currentResult.put(metaData.getColumnName(i), resultSet.getString(i));
            }
    		cursorAdvanced = resultSet.next();
    		// The finished flag is checked after each row's children have run, so a
    		// DbQueryFinished evaluated for row n only makes hasNext false from row n+1 on;
    		// whether that ends the loop is up to shouldContinueLoop.
    		final boolean finished = scope.getGlobalVariable(queryIdVariable) != null;
    		final boolean hasNext = cursorAdvanced && !finished;
    		if (!shouldContinueLoop(loopcounter++, hasNext, scope, max)) { // this call needs to be within the loop for correct 'fist' and 'last' calculations to occur
    			break;
    		}
        	JdbcUtil.setCurrentQueryResult(scope, currentResult);
        	evalChildren(scope, out);
        }
    	// loopcounter counts every call to shouldContinueLoop, including the call that ended the
    	// loop.
    	evalNones(loopcounter, scope, out);
    }

    protected StatementFactory getStatementFactory(final Scope parentScope, final Scope scope) {
    	// ATTR_SQL tells the factory which attribute holds the SQL; by default the query is not
    	// for entries and both size limits are 0, and subclasses override these hooks.
    	return new SqlQueryFromAttributeSdlStatementFactory(this, parentScope, getMaxResultsPerFetch(parentScope, scope), ATTR_SQL, isForEntries(parentScope, scope), getMaxTotalResultSetSize(parentScope, scope));
    }

    protected boolean isForEntries(final Scope parentScope, final Scope scope) {
    	return false;
    }

    protected int getMaxTotalResultSetSize(final Scope parentScope, final Scope scope) {
		return 0;
	}

    protected int getMaxResultsPerFetch(final Scope parentScope, final Scope scope) {
		return 0;
	}

}
