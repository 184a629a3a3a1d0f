// Stand-in for the host server's SDK: runs an update.
package com.bralatix.sdk.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateStatementResultProvider implements StatementExecutor.Provider<UpdateStatementResult> {

    private static final UpdateStatementResultProvider INSTANCE = new UpdateStatementResultProvider();

    public static UpdateStatementResultProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public UpdateStatementResult execute(String sql, PreparedStatement statement) throws SQLException {
        return new UpdateStatementResult(sql, statement, statement.executeUpdate(), null);
    }

    @Override
    public UpdateStatementResult failed(String sql, PreparedStatement statement, Exception e) {
        return new UpdateStatementResult(sql, statement, -1, e);
    }
}
