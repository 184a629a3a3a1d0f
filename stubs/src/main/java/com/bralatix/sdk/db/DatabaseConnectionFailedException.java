// Stand-in for the host server's SDK: connecting to a database failed.
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;

public class DatabaseConnectionFailedException extends TractionRuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseConnectionFailedException(String message) {
        super(message);
    }

    public DatabaseConnectionFailedException(Throwable cause) {
        super(cause);
    }

    public DatabaseConnectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
