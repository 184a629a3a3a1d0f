// Stand-in for the host server's SDK: runs a statement and keeps its result or its failure.
package com.bralatix.sdk.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class StatementExecutor<R extends StatementResult> {

    /** Runs the statement the way its result needs, or records a failure. */
    public interface Provider<R extends StatementResult> {
        R execute(String sql, PreparedStatement statement) throws SQLException;

        R failed(String sql, PreparedStatement statement, Exception e);
    }

    private final StatementFactory factory;
    private final Provider<R> provider;
    private R result;

    private StatementExecutor(StatementFactory factory, Provider<R> provider) {
        this.factory = factory;
        this.provider = provider;
    }

    public static <R extends StatementResult> StatementExecutor<R> getInstance(StatementFactory factory, Provider<R> provider) {
        return new StatementExecutor<>(factory, provider);
    }

    public void run() {
        String sql = null;
        PreparedStatement statement = null;
        try {
            sql = factory.getSql();
            statement = factory.createStatement();
            result = provider.execute(sql, statement);
        } catch (SQLException | RuntimeException e) {
            result = provider.failed(sql, statement, e);
        }
    }

    public R getResult() {
        return result;
    }
}
