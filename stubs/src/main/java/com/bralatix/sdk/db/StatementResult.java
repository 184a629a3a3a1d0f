// Stand-in for the host server's SDK: the outcome of running a statement: its SQL, and the statement or the failure.
package com.bralatix.sdk.db;

import com.bralatix.sdk.util.IOUtil;

import java.sql.Statement;

public abstract class StatementResult implements AutoCloseable {

    private final String sql;
    private final Statement statement;
    private final Exception fatalException;

    protected StatementResult(String sql, Statement statement, Exception fatalException) {
        this.sql = sql;
        this.statement = statement;
        this.fatalException = fatalException;
    }

    public boolean failed() {
        return fatalException != null;
    }

    public Exception getFatalException() {
        return fatalException;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public void close() {
        IOUtil.close(statement);
    }
}
