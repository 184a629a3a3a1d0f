/*
 * Runs SQL produced by evaluating the tag's own children and, by default, writes each row of the
 * result as HTML-escaped elements named after its columns. The nested factory supplies that SQL by
 * rendering the child content in the scope it was given. Errors are only logged, and only when a
 * cause exists; unlike DbQuery there is no failure mode and nothing is thrown.
 */
package com.bralatix.dbconnect.sdk;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.db.QueryStatementResultProvider;
import com.bralatix.sdk.db.StatementExecutor;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DbSQL extends Tag {

	protected final static class SqlQueryFromEvalChildrenSdlStatementFactory extends AbstractSdlStatementFactory {

		public SqlQueryFromEvalChildrenSdlStatementFactory(final Tag tag, final Scope scope, final int maxResultsPerFetch) {
			super(tag, scope, maxResultsPerFetch);
		}

		@Override
		protected final String getInitSql() {
			try {
				// The rendered child output is the SQL text; an IOException from rendering is
				// wrapped in the unchecked TractionRuntimeException.
				return tag.getEvalChildrenResult(scope);
			} catch (final IOException e) {
				throw new TractionRuntimeException(e);
			}
		}

	}
	
    //
    // OBJECT-LEVEL
    //

    public DbSQL(Configuration config) {
        super(config);
    }

    //
    // Tag METHODS
    //


    @Override
    public final void eval(final Scope parentScope, PrintWriter out) throws IOException {
        final Scope scope = parentScope.create(this);
        // The factory receives parentScope, so the SQL is rendered in the caller's scope and not
        // in the newly created one.
        final StatementExecutor<QueryStatementResult> query = StatementExecutor.getInstance(getStatementFactory(parentScope, scope), QueryStatementResultProvider.getInstance());
        query.run();
        final QueryStatementResult queryResult = query.getResult();
        // An SQLException while dumping rows goes to the same handler as a failed query, and
        // finally closes the result on every path.
        try {
        	if (queryResult.failed()) {
        		handleError(parentScope, scope, out, queryResult);
        	} else {
        		handleResults(parentScope, scope, out, queryResult);
        	}
        } catch (final SQLException e) {
        	handleError(parentScope, scope, out, queryResult, e);
        } finally {
        	IOUtil.close(queryResult);
        }
    }

    //
    // protected methods
    //

    protected void handleResults(final Scope parentScope, final Scope scope, final PrintWriter out, final QueryStatementResult result) throws SQLException, IOException {
    	dumpResultSet(out, result.getResults());		//  default is just to dump the result set
    }
    
    protected final StatementFactory getStatementFactory(final Scope parentScope, final Scope scope) {
    	return new SqlQueryFromEvalChildrenSdlStatementFactory(this, parentScope, getMaxResultsPerFetch(parentScope, scope));
    }

    protected void handleError(final Scope parentScope, final Scope scope, final PrintWriter out, final QueryStatementResult result) {
    	handleError(parentScope, scope, out, result, result.getFatalException());
    }
    
    protected void handleError(final Scope parentScope, final Scope scope, final PrintWriter out, final QueryStatementResult result, Exception cause) {
    	// When the cause is null, for example a failed result with no fatal exception, nothing is
    	// logged and the failure is dropped.
    	if (cause != null) {
    		JdbcUtil.defaultHandleError(cause, "DbSQL encountered an error", result.getSql(), scope);
    	}
    }
    
    protected int getMaxResultsPerFetch(final Scope parentScope, final Scope scope) {
		return 0;
	}

    //
    // final methods
    //

	final protected void dumpResultSet(PrintWriter out, ResultSet results) throws IOException, SQLException {
        final ResultSetMetaData metaData = results.getMetaData();
        final int numcols = metaData.getColumnCount();
        final Escaper html = HtmlEscapers.htmlEscaper();
        // Rows are printed back to back with no wrapper element; each column becomes
        // <name>value</name> with both parts escaped, so column NAME holding a<b prints
        // <NAME>a&lt;b</NAME>, and a null value prints as "null".
        while (results.next()) {
            for (int i = 1; i <= numcols; i++) {
                out.print("<" + html.escape(metaData.getColumnName(i)) + ">");
                out.print(html.escape(String.valueOf(results.getString(i))));
                out.print("</" + html.escape(metaData.getColumnName(i)) + ">");
            }
        }
    }
}
