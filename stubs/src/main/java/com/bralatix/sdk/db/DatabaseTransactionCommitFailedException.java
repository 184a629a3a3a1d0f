// Stand-in for the host server's SDK: committing a transaction failed.
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;

public class DatabaseTransactionCommitFailedException extends TractionRuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseTransactionCommitFailedException(String message) {
        super(message);
    }

    public DatabaseTransactionCommitFailedException(Throwable cause) {
        super(cause);
    }

    public DatabaseTransactionCommitFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
