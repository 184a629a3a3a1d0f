// Stand-in for the host server's SDK: the kind of database, and its SQL for the installed check.
package com.bralatix.sdk.db;

public enum JdbcType {

    /** A database with the standard information_schema. */
    STANDARD("select count(*) as TABCOUNT from information_schema.tables where upper(table_name) = upper(?)");

    private final String isInstalledSql;

    JdbcType(String isInstalledSql) {
        this.isInstalledSql = isInstalledSql;
    }

    /** SQL with one parameter, a table name, giving the column TABCOUNT: 0 when that table is missing. */
    public String getIsInstalledPreparedStatementSql() {
        return isInstalledSql;
    }
}
