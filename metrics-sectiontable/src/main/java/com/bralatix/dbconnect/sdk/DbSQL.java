/*
 * The nested factory supplies the text produced by the tag's children as the statement to run.
 * eval runs it and routes a failed query, or an SQLException while printing, to handleError. It
 * closes the query result in every case. Each cell is printed as an element named after its
 * column, with both the name and the value HTML-escaped.
 */
package com.bralatix.dbconnect.sdk;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.db.QueryStatementResultProvider;
import com.bralatix.sdk.db.StatementExecutor;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This tag evaluates its children into SQL and writes the results out to the page.
 */
public class DbSQL
extends Tag
{
    protected final static class SqlQueryFromEvalChildrenSdlStatementFactory extends AbstractSdlStatementFactory
    {
        public SqlQueryFromEvalChildrenSdlStatementFactory(Tag tag, Scope scope, PrintWriter out)
        {
            super(tag, scope, out);
        }

        /**
         * Children are evaluated only when the factory asks for the SQL; an IOException there
         * becomes an unchecked TractionRuntimeException.
         */
        protected final String getInitSql()
        {
            try
            {
                return tag.getEvalChildrenResult(scope);
            }
            catch (IOException e)
            {
                throw new TractionRuntimeException(e);
            }
        }
    }

    public final void eval(Scope parentScope, PrintWriter out)
    throws IOException
    {
        // This scope is passed only to the handlers; the factory receives the parent scope.
        final Scope scope = parentScope.create(this);

        final StatementExecutor<QueryStatementResult> query =
            StatementExecutor.getInstance(getStatementFactory(parentScope, out),
                                          QueryStatementResultProvider.getInstance());

        query.run();
        QueryStatementResult queryResult = query.getResult();

        try
        {
            // Unlike DbQuery, a failure here evaluates no further children.
            if (queryResult.failed())
            {
                handleError(parentScope, scope, out, queryResult);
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
            FileUtil.close(queryResult);
        }
    }

    protected void handleResults(Scope parentScope, Scope scope, PrintWriter out, QueryStatementResult result)
    throws SQLException, IOException
    {
        dumpResultSet(out, result.getResults());
    }

    protected final StatementFactory getStatementFactory(Scope scope, PrintWriter out)
    {
        return new SqlQueryFromEvalChildrenSdlStatementFactory(this, scope, out);
    }

    protected void handleError(Scope parentScope, Scope scope, PrintWriter out, QueryStatementResult result)
    {
        handleError(parentScope, scope, out, result, result.getFatalException());
    }

    protected void handleError(Scope parentScope,
                               Scope scope,
                               PrintWriter out,
                               QueryStatementResult result,
                               Exception cause)
    {
        // When the failed result carries no exception, nothing is reported.
        if (cause != null)
        {
            JdbcUtil.defaultHandleError(cause, "DbSQL encountered an error", result.getSql(), scope);
        }
    }

    protected final void dumpResultSet(PrintWriter out, ResultSet results)
    throws IOException, SQLException
    {
        ResultSetMetaData metaData = results.getMetaData();
        int numcols = metaData.getColumnCount();
        Escaper html = HtmlEscapers.htmlEscaper();

        // Example: a row with title a<b and a null note prints
        // <title>a&lt;b</title><note>null</note>. Rows follow one another with no separator.
        while (results.next())
        {
            for (int i = 1; i <= numcols; i++)
            {
                out.print("<" + html.escape(metaData.getColumnName(i)) + ">");
                out.print(html.escape(String.valueOf(results.getString(i))));
                out.print("</" + html.escape(metaData.getColumnName(i)) + ">");
            }
        }
    }
}
