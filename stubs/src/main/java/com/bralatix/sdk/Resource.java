// Stand-in for the host server's SDK: something held open while tags are evaluated.
package com.bralatix.sdk;

public interface Resource extends AutoCloseable {

    @Override
    void close();

    enum LoadErrorType {
        SETUP, OPEN;

        public LoadAttemptResult createFailedAttemptResult(TractionRuntimeException error) {
            return new LoadAttemptResult(null, this, error);
        }
    }

    final class LoadAttemptResult {
        private final Resource resource;
        private final LoadErrorType errorType;
        private final TractionRuntimeException error;

        public LoadAttemptResult(Resource resource, LoadErrorType errorType, TractionRuntimeException error) {
            this.resource = resource;
            this.errorType = errorType;
            this.error = error;
        }

        public boolean wasSuccessful() {
            return error == null;
        }

        public Resource getResource() {
            return resource;
        }

        public LoadErrorType getErrorType() {
            return errorType;
        }

        public TractionRuntimeException getError() {
            return error;
        }
    }
}
