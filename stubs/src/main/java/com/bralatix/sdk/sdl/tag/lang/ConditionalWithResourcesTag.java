// Stand-in for the host server's SDK: a tag that loads a resource, evaluates its children with it and closes it, or else reports the failure.
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class ConditionalWithResourcesTag extends Tag {

    /** The global variable holding the message of the last failure. */
    public static final String VAR_LAST_ERROR = "lastError";

    protected ConditionalWithResourcesTag() {
    }

    protected ConditionalWithResourcesTag(Configuration config) {
        super(config);
    }

    public abstract Resource.LoadAttemptResult tryToLoadResource(Scope scope);

    @Override
    public void eval(Scope parentScope, PrintWriter out) throws IOException {
        Scope scope = parentScope.create(this);
        Resource.LoadAttemptResult result = tryToLoadResource(scope);
        if (result.wasSuccessful()) {
            try (Resource resource = result.getResource()) {
                evalTrueChildren(scope, out);
            }
        } else {
            onFailed(scope, result.getError(), FailureMode.LOG_ERROR, "Loading " + result.getErrorType());
            evalElseChildren(scope, out);
        }
    }

    public void evalTrueChildren(Scope scope, PrintWriter out) throws IOException {
        evalChildren(scope, out);
    }

    /** Records the failure, then throws, logs or stays silent as the mode says. */
    protected void onFailed(Scope scope, TractionRuntimeException error, FailureMode mode, String operation) {
        String message = this + ": " + operation + " failed";
        scope.setGlobalVariable(VAR_LAST_ERROR, error.getMessage());
        switch (mode) {
            case ERROR:
                throw new TractionRuntimeException(message, error);
            case LOG_ERROR:
                Debug.logError(error, message, scope);
                break;
            case LOG_WARNING:
                Debug.logWarning(Debug.sdl, error, message, scope);
                break;
            default:
                Debug.sdl.println(message, " (silent): ", error.getMessage());
                break;
        }
    }
}
