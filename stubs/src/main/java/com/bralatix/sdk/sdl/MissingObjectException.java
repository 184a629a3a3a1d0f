// Stand-in for the host server's SDK: something a tag needs is not there.
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.TractionRuntimeException;

public class MissingObjectException extends TractionRuntimeException {

    private static final long serialVersionUID = 1L;

    public MissingObjectException(String message) {
        super(message);
    }
}
