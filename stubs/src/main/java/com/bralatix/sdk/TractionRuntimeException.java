// Stand-in for the host server's SDK: the host's unchecked exception.
package com.bralatix.sdk;

public class TractionRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TractionRuntimeException(String message) {
        super(message);
    }

    public TractionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TractionRuntimeException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public static TractionRuntimeException fromException(Exception e) {
        return e instanceof TractionRuntimeException ? (TractionRuntimeException) e : new TractionRuntimeException(e);
    }
}
