// Stand-in for the host server's SDK: the outcome of a query: its result set.
package com.bralatix.sdk.db;

import java.sql.ResultSet;
import java.sql.Statement;

public class QueryStatementResult extends StatementResult {

    private final ResultSet results;

    public QueryStatementResult(String sql, Statement statement, ResultSet results, Exception fatalException) {
        super(sql, statement, fatalException);
        this.results = results;
    }

    public ResultSet getResults() {
        return results;
    }
}
