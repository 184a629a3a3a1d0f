// Stand-in for the host server's SDK: setting up a transaction failed.
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;

public class DatabaseTransactionSetupFailedException extends TractionRuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseTransactionSetupFailedException(String message) {
        super(message);
    }

    public DatabaseTransactionSetupFailedException(Throwable cause) {
        super(cause);
    }

    public DatabaseTransactionSetupFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
