/*
 * Runs the SQL held in the sql attribute and evaluates its children once per result row, exposing
 * each row to them as a map from column name to string value. A failed query, and any SQLException
 * raised while looping, go through handleError, where the failure attribute picks the handling
 * mode. The query result is closed in every case. A DbQueryFinished tag with the matching id can
 * end the loop early by setting a global variable, which is checked after each row is read.
 */
package com.bralatix.dbconnect.sdk;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.db.QueryStatementResultProvider;
import com.bralatix.sdk.db.SqlQueryFromAttributeSdlStatementFactory;
import com.bralatix.sdk.db.StatementExecutor;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbQuery
extends LoopTag
{
    public static final String ATTR_SQL = "sql";

    private static final String VAR_RESULT_SET_METADATA = "_db.resultSetMetaData";

    public static final void setCurrentResultSetMetaData(Scope scope, ResultSetMetaData meta)
    {
        scope.setVariable(VAR_RESULT_SET_METADATA, meta);
    }

    public final void eval(Scope parentScope, PrintWriter out)
    throws IOException
    {
        // Children run in this child scope, while the statement factory and the failure-mode
        // lookup use the parent scope.
        Scope scope = parentScope.create(this);

        StatementExecutor<QueryStatementResult> query =
            StatementExecutor.getInstance(getStatementFactory(parentScope, out),
                                          QueryStatementResultProvider.getInstance());
        query.run();
        QueryStatementResult queryResult = query.getResult();

        try
        {
            if (queryResult.failed())
            {
                handleError(parentScope, scope, out, queryResult);
                // Still need to handle "none" tags on a failure.
                evalNones(0, scope, out);
            }
            else
            {
                handleResults(parentScope, scope, out, queryResult);
            }
        }
        catch (SQLException e)
        {
            handleError(parentScope, scope, out, queryResult, e);
        }
        finally
        {
            // Closing in finally also covers ERROR mode, whose exception propagates out of
            // handleError.
            FileUtil.close(queryResult);
        }
    }

    protected void handleError(Scope parentScope, Scope scope, PrintWriter out, QueryStatementResult queryResult)
    throws IOException
    {
        handleError(parentScope, scope, out, queryResult, queryResult.getFatalException());
    }

    protected void handleError(Scope parentScope,
                               Scope scope,
                               PrintWriter out,
                               QueryStatementResult queryResult,
                               Exception cause)
    throws IOException
    {
        // A failed query may carry no exception, so a generic SQLException is substituted to give
        // every branch a cause to record.
        if (cause == null)
        {
            cause = new SQLException("The query failed (no details available).");
        }

        // LOG_ERROR, the fallback from getFailureMode, has no case of its own and is handled by
        // the default branch.
        switch (getFailureMode(parentScope))
        {
            case SILENT:
                JdbcUtil.setLastError(scope, cause);
                Debug.sdl.println("Ignoring DbUpdate error ", cause, " (silent failure mode).");
                break;
            case LOG_WARNING:
                JdbcUtil.defaultHandleWarning(cause, "DbQuery encountered an error", queryResult.getSql(), scope);
                break;
            case ERROR:
                JdbcUtil.logError(cause, "DbQuery encountered an error", queryResult.getSql(), scope);
                throw new TractionRuntimeException("The database query failed.", cause);
            default:
                JdbcUtil.defaultHandleError(cause, "DbQuery encountered an error", queryResult.getSql(), scope);
                break;
        }
    }

    /**
     * Reads the failure attribute from the given scope; when it is absent, the fallback LOG_ERROR
     * is used.
     */
    protected DbQueryFailureHandlingMode getFailureMode(Scope scope)
    {
        return ObjectsUtil.enumFromString(DbQueryFailureHandlingMode.class,
                                          getAttributeValue("failure", scope, null),
                                          DbQueryFailureHandlingMode.LOG_ERROR);
    }

    protected void handleResults(Scope parentScope,
                                 Scope scope,
                                 PrintWriter out,
                                 QueryStatementResult queryResult)
    throws IOException, SQLException
    {
        ResultSet resultSet = queryResult.getResults();

        Debug.jdbc.println(" - result set type #: ", resultSet.getType());
        ResultSetMetaData metaData = resultSet.getMetaData();
        int numcols = metaData.getColumnCount();
        int loopcounter = 0;
        int max = getMaxAttribute(scope);

        String queryId = getAttributeValue(DbQueryFinished.ATTR_DBQUERY_ID, scope);
        String queryIdVariable = DbQueryFinished.getQueryIdVariable(queryId);

        // todo how do we handle infinite loops or use extreme amounts of EVAL?
        boolean next = resultSet.next();
        while (next)
        {
            Map<String,String> data = new HashMap<String, String>();
            // JDBC column indexes are 1-based. Columns with the same name overwrite each other in
            // the map, and the later one wins.
            for (int i = 1; i <= numcols; i++)
            {
                // todo when we support larger sizes we need to limit this
                // here, but not by getting the column type but by selecting
                // a specific small database setting.  Better to store the
                // value locally and discard it than to keep it and process
                // a huge amount of text in memory
                data.put(metaData.getColumnName(i), resultSet.getString(i));
            }
            // The next row is fetched before the children run, so that shouldContinueLoop learns
            // whether another row follows.
            next = resultSet.next();

            // Example: with id q1, the variable checked is __dbquery_q1_finished. Once it is set,
            // the loop is told there are no further rows even if the cursor has more.
            boolean finished = scope.getGlobalVariable(queryIdVariable) != null;
            boolean hasNext = next && !finished;

            // loopcounter is incremented after being passed, so it ends as the number of rows that
            // reached this check, and evalNones then receives that count.
            if (!shouldContinueLoop(loopcounter++, hasNext, scope, max))
            {
                break;
            }

            // expose the current row to the children
            JdbcUtil.setCurrentQueryResult(scope, data);

            // evaluate all our children for this row
            evalChildren(scope, out);
        }

        // handle any remaining children that expect no results
        evalNones(loopcounter, scope, out);

    }

    protected StatementFactory getStatementFactory(Scope scope, PrintWriter out)
    {
        return new SqlQueryFromAttributeSdlStatementFactory(this, scope, out, ATTR_SQL, isForEntries(scope));
    }

    /**
     * Returns false here; the flag is passed on to the statement factory.
     */
    protected boolean isForEntries(Scope scope)
    {
        return false;
    }
}
