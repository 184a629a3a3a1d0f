// Stand-in for the host server's SDK: makes a scrollable statement on the scope's current connection from SQL that a tag gives.
package com.bralatix.sdk.db;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractSdlStatementFactory implements StatementFactory {

    protected final Tag tag;
    protected final Scope scope;
    protected final int maxResultsPerFetch;
    private String sql;

    protected AbstractSdlStatementFactory(Tag tag, Scope scope, int maxResultsPerFetch) {
        this.tag = tag;
        this.scope = scope;
        this.maxResultsPerFetch = maxResultsPerFetch;
    }

    public static ConnectionWrapper getCurrentConnection(Scope scope) {
        return scope.getCurrent(ConnectionWrapper.class);
    }

    protected abstract String getInitSql();

    /** The most rows to read; 0 for all. */
    protected int getMaxRows() {
        return 0;
    }

    @Override
    public String getSql() {
        if (sql == null) {
            sql = getInitSql();
        }
        return sql;
    }

    @Override
    public PreparedStatement createStatement() throws SQLException {
        ConnectionWrapper conn = getCurrentConnection(scope);
        if (conn == null) {
            throw new SQLException(tag.getName() + " must be nested inside of a db.connect tag.");
        }
        PreparedStatement ret = conn.prepareStatement(getSql(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (maxResultsPerFetch > 0) {
            ret.setFetchSize(maxResultsPerFetch);
        }
        if (getMaxRows() > 0) {
            ret.setMaxRows(getMaxRows());
        }
        return ret;
    }
}
