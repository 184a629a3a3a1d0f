// Stand-in for the host server's SDK: the SQL of a tag attribute.
package com.bralatix.sdk.db;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public class SqlQueryFromAttributeSdlStatementFactory extends AbstractSdlStatementFactory {

    private final String attributeName;
    private final int maxTotalResultSetSize;

    public SqlQueryFromAttributeSdlStatementFactory(Tag tag, Scope scope, int maxResultsPerFetch, String attributeName,
        boolean isForEntries, int maxTotalResultSetSize) {
        super(tag, scope, maxResultsPerFetch);
        this.attributeName = attributeName;
        this.maxTotalResultSetSize = maxTotalResultSetSize;
    }

    @Override
    protected String getInitSql() {
        return tag.getAttributeValue(attributeName, scope);
    }

    @Override
    protected int getMaxRows() {
        return maxTotalResultSetSize;
    }
}
