// Stand-in for the host server's SDK: makes the statement that a tag runs.
package com.bralatix.sdk.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementFactory {

    String getSql();

    PreparedStatement createStatement() throws SQLException;
}
