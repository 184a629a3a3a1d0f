// Stand-in for the host server's SDK: a tag or its setting is misconfigured.
package com.bralatix.sdk;

public class ConfigurationException extends TractionRuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
