// Stand-in for the host server's SDK: a connection with its parameters, published in a scope and shareable by nested tags.
package com.bralatix.sdk.db;

import com.bralatix.sdk.sdl.Scope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.commons.dbcp2.DelegatingConnection;

public class ConnectionWrapper extends DelegatingConnection<Connection> {

    private final JdbcParameters parameters;
    private final boolean nested;

    private ConnectionWrapper(Connection conn, JdbcParameters parameters, boolean nested) {
        super(conn);
        this.parameters = parameters;
        this.nested = nested;
    }

    public static ConnectionWrapper createInstance(Connection conn, JdbcParameters parameters) {
        return new ConnectionWrapper(conn, parameters, false);
    }

    public JdbcParameters getParameters() {
        return parameters;
    }

    /** Makes this the current connection of the scope. */
    public boolean modifyScope(Scope scope) {
        scope.setCurrent(ConnectionWrapper.class, this);
        return true;
    }

    /** True for the same database and user, on a connection that is still open. */
    public boolean canBeSharedFor(JdbcParameters other) {
        try {
            return other != null && !isClosed() && Objects.equals(parameters.getUrl(), other.getUrl())
                && Objects.equals(parameters.getUser(), other.getUser());
        } catch (SQLException e) {
            return false;
        }
    }

    /** A wrapper of the same connection whose close leaves the connection open. */
    public ConnectionWrapper getCopyForNestedUse() {
        return new ConnectionWrapper(getDelegate(), parameters, true);
    }

    @Override
    public void close() throws SQLException {
        if (!nested) {
            super.close();
        }
    }
}
