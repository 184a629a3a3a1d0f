// Stand-in for the host server's SDK: opens connections from DriverManager, with a few retries.
package core.traction.sdk.db;

import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.util.log.Debug;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class DbConnectionFactory {

    private static final int ATTEMPTS = 3;
    private static final DbConnectionFactory INSTANCE = new DbConnectionFactory();

    public static DbConnectionFactory instance() {
        return INSTANCE;
    }

    public Connection getConnectionWithRetries(JdbcParameters params) throws SQLException {
        SQLException last = null;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                return DriverManager.getConnection(params.getUrl(), params.getUser(), params.getPassword());
            } catch (SQLException e) {
                Debug.jdbc.println("Connection attempt ", attempt, " failed: ", e.getMessage());
                last = e;
            }
        }
        throw last;
    }
}
