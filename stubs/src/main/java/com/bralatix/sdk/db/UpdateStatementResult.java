// Stand-in for the host server's SDK: the outcome of an update: its update count.
package com.bralatix.sdk.db;

import java.sql.Statement;

public class UpdateStatementResult extends StatementResult {

    private final int resultStatusCode;

    public UpdateStatementResult(String sql, Statement statement, int resultStatusCode, Exception fatalException) {
        super(sql, statement, fatalException);
        this.resultStatusCode = resultStatusCode;
    }

    public int getResultStatusCode() {
        return resultStatusCode;
    }
}
