// Stand-in for the host server's SDK: what identifies a database connection.
package com.bralatix.sdk.db;

public interface JdbcParameters {

    String getUrl();

    String getUser();

    String getPassword();

    JdbcType getType();
}
