package com.obbevia.api.data.methods;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * A (vulnerable) method and the call chains found to it. Each chain is the list of calls from an
 * entry point of the scanned code to the method: the first call's caller is the entry point, the
 * last call's callee is {@link #getMethod()}. A method asked for, not yet scanned, has no chains.
 * Compared by value (method and chains).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MethodCallData {

    /**
     * One call in a chain: the caller calls the callee at a source line of the caller.
     */
    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Call {

        private final MethodModel caller;
        private final MethodModel callee;
        private final int lineNumber;

        @JsonCreator
        public Call(@JsonProperty("caller") MethodModel caller,
                    @JsonProperty("callee") MethodModel callee,
                    @JsonProperty("lineNumber") int lineNumber) {
            this.caller = caller;
            this.callee = callee;
            this.lineNumber = lineNumber;
        }

        public MethodModel getCaller() {
            return caller;
        }

        public MethodModel getCallee() {
            return callee;
        }

        /**
         * @return the line of the call in the caller's source, or a value below 1 when unknown
         */
        public int getLineNumber() {
            return lineNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Call)) {
                return false;
            }
            Call other = (Call) o;
            return lineNumber == other.lineNumber
                    && Objects.equals(caller, other.caller)
                    && Objects.equals(callee, other.callee);
        }

        @Override
        public int hashCode() {
            return Objects.hash(caller, callee, lineNumber);
        }
    }

    private MethodModel method;
    private List<List<Call>> callChains = new ArrayList<>();

    public MethodCallData() {
    }

    public MethodCallData(MethodModel method) {
        this.method = method;
    }

    public MethodCallData(MethodModel method, List<List<Call>> callChains) {
        this.method = method;
        this.callChains = callChains;
    }

    public MethodModel getMethod() {
        return method;
    }

    public void setMethod(MethodModel method) {
        this.method = method;
    }

    public List<List<Call>> getCallChains() {
        return callChains;
    }

    public void setCallChains(List<List<Call>> callChains) {
        this.callChains = callChains;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodCallData)) {
            return false;
        }
        MethodCallData other = (MethodCallData) o;
        return Objects.equals(method, other.method) && Objects.equals(callChains, other.callChains);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, callChains);
    }
}
