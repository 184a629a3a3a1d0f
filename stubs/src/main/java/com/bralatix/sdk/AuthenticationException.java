// Stand-in for the host server's SDK: the user may not read something.
package com.bralatix.sdk;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
