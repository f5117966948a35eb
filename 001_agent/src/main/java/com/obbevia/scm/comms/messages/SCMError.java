package com.obbevia.scm.comms.messages;

import com.google.common.base.Throwables;

/**
 * Why a request to the source code host failed: a title and, when known, the stack trace.
 */
public class SCMError {

    private String title;
    private String stackTrace;

    public static class Builder {
        private String title;
        private String stackTrace;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withStackTrace(Exception exception) {
            this.stackTrace = Throwables.getStackTraceAsString(exception);
            return this;
        }

        public SCMError build() {
            final SCMError error = new SCMError();
            error.setTitle(title);
            error.setStackTrace(stackTrace);
            return error;
        }
    }

    /**
     * The throwable's message (its class name when it has none) and its stack trace.
     */
    public static SCMError fromThrowable(Throwable t) {
        final SCMError error = new SCMError();
        error.setTitle(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
        error.setStackTrace(Throwables.getStackTraceAsString(t));
        return error;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    @Override
    public String toString() {
        return title;
    }
}
