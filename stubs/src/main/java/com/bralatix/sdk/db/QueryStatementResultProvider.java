// Stand-in for the host server's SDK: runs a query.
package com.bralatix.sdk.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class QueryStatementResultProvider implements StatementExecutor.Provider<QueryStatementResult> {

    private static final QueryStatementResultProvider INSTANCE = new QueryStatementResultProvider();

    public static QueryStatementResultProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public QueryStatementResult execute(String sql, PreparedStatement statement) throws SQLException {
        return new QueryStatementResult(sql, statement, statement.executeQuery(), null);
    }

    @Override
    public QueryStatementResult failed(String sql, PreparedStatement statement, Exception e) {
        return new QueryStatementResult(sql, statement, null, e);
    }
}
