// Stand-in for the host server's SDK: the journal failed to load something.
package com.bralatix.sdk;

public class JournalException extends Exception {

    private static final long serialVersionUID = 1L;

    public JournalException(String message) {
        super(message);
    }
}
