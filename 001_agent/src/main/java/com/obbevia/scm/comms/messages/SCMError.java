package com.obbevia.scm.comms.messages;

import com.google.common.base.Throwables;

/**
 * Why a request to the source code host failed: a title and, when known, the stack trace.
 */
public class SCMError {

    private String title;
    private String stackTrace;

    public static class Builder {
        private final SCMError error = new SCMError();

        public Builder withTitle(String title) {
            error.title = title;
            return this;
        }

        public Builder withStackTrace(Exception exception) {
            error.stackTrace = Throwables.getStackTraceAsString(exception);
            return this;
        }

        public SCMError build() {
            return error;
        }
    }

    /**
     * The throwable's message (its class name when it has none) and its stack trace.
     */
    public static SCMError fromThrowable(Throwable t) {
        final SCMError error = new SCMError();
        error.title = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        error.stackTrace = Throwables.getStackTraceAsString(t);
        return error;
    }

    public String getTitle() {
        return title;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        return title;
    }
}
