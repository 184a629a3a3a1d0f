// Stand-in for the host server's SDK: JDBC helpers: queries with arguments, connection settings, error reporting and the current row.
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.log.Debug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public final class JdbcUtil {

    /** A statement argument. */
    public static final class Argument {
        private final Object value;

        private Argument(Object value) {
            this.value = value;
        }
    }

    /** Keeps one column of the last row, converted, or the default when there is no row or no value. */
    public static final class SingleValueCollectorConsumer<T> implements Consumer<ResultSet> {
        private final String column;
        private final Function<String, T> conversion;
        private T value;

        public SingleValueCollectorConsumer(String column, Function<String, T> conversion, T defaultValue) {
            this.column = column;
            this.conversion = conversion;
            this.value = defaultValue;
        }

        @Override
        public void accept(ResultSet row) {
            try {
                String s = row.getString(column);
                if (s != null) {
                    value = conversion.apply(s);
                }
            } catch (SQLException e) {
                throw new TractionRuntimeException(e);
            }
        }

        public T getValue() {
            return value;
        }
    }

    private JdbcUtil() {
    }

    public static Argument getArgument(Object value) {
        return new Argument(value);
    }

    /** Runs the query with the arguments and hands each row to the consumer; SQL errors are thrown unchecked. */
    public static void doQuery(PreparedStatement statement, String sql, List<Argument> arguments, Consumer<ResultSet> consumer) {
        try {
            for (int i = 0; i < arguments.size(); i++) {
                statement.setObject(i + 1, arguments.get(i).value);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    consumer.accept(rows);
                }
            }
        } catch (SQLException e) {
            throw new TractionRuntimeException("Query failed: " + sql, e);
        }
    }

    /**
     * Sets the isolation level and auto-commit that are given (null leaves one as it is), and returns what
     * restores the old settings.
     */
    public static Runnable changeConnectionSettings(Connection conn, Integer isolation, Boolean autoCommit) throws SQLException {
        int oldIsolation = conn.getTransactionIsolation();
        boolean oldAutoCommit = conn.getAutoCommit();
        if (isolation != null) {
            conn.setTransactionIsolation(isolation);
        }
        if (autoCommit != null) {
            conn.setAutoCommit(autoCommit);
        }
        return () -> {
            try {
                conn.setAutoCommit(oldAutoCommit);
                conn.setTransactionIsolation(oldIsolation);
            } catch (SQLException e) {
                throw new TractionRuntimeException(e);
            }
        };
    }

    public static void releaseConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                Debug.jdbc.println("Failed to release a connection: ", e.getMessage());
            }
        }
    }

    public static void setCurrentQueryResult(Scope scope, Map<String, String> row) {
        scope.setVariable(Scope.VAR_CURRENT_QUERY_RESULT, row);
    }

    /** Keeps the error's message as the page's last error. */
    public static void setLastError(Scope scope, Exception cause) {
        scope.setGlobalVariable(ConditionalWithResourcesTag.VAR_LAST_ERROR, cause.getMessage());
    }

    public static void logError(Exception cause, String message, String sql, Scope scope) {
        Debug.logError(cause, message + describe(sql), scope);
    }

    public static void defaultHandleError(Exception cause, String message, String sql, Scope scope) {
        setLastError(scope, cause);
        logError(cause, message, sql, scope);
    }

    public static void defaultHandleWarning(Exception cause, String message, String sql, Scope scope) {
        setLastError(scope, cause);
        Debug.logWarning(Debug.jdbc, cause, message + describe(sql), scope);
    }

    private static String describe(String sql) {
        return sql == null ? "" : " [" + sql.trim() + "]";
    }
}
