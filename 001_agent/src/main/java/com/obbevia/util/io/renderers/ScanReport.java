package com.obbevia.util.io.renderers;

import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.util.config.ScanConfig;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * The outcome of one scan: what was scanned, the evidence found, the platform's match of it and
 * the vulnerable-method call chains, if any. Built through {@link Builder}.
 */
public class ScanReport {

    /**
     * Collects the values of a new ScanReport.
     */
    public static class Builder {
        private String scanPath;
        private long duration;
        private ImmutableSet<Evidence> evidence;
        private Long lineCount;
        private MatchResponse matchResponse;
        private ScanConfig scanConfig;
        private URI appBase;
        private ComponentMethodMapper methodScanResult;

        public Builder withScanPath(String value) {
            this.scanPath = value;
            return this;
        }

        /**
         * @param seconds how long the scan took
         */
        public Builder withDuration(long seconds) {
            this.duration = seconds;
            return this;
        }

        public Builder withEvidence(ImmutableSet<Evidence> value) {
            this.evidence = value;
            return this;
        }

        public Builder withLineCount(Long value) {
            this.lineCount = value;
            return this;
        }

        public Builder withMatchResponse(MatchResponse value) {
            this.matchResponse = value;
            return this;
        }

        public Builder withScanConfig(ScanConfig value) {
            this.scanConfig = value;
            return this;
        }

        public Builder withAppBase(URI value) {
            this.appBase = value;
            return this;
        }

        public Builder withMethodScanResult(ComponentMethodMapper value) {
            this.methodScanResult = value;
            return this;
        }

        /**
         * Not kept: whether the scan was uploaded shows in the match's upload status.
         */
        public Builder withUpload(boolean value) {
            return this;
        }

        public ScanReport build() {
            return new ScanReport(this);
        }
    }

    private final String scanPath;
    private final long duration;
    private final ImmutableSet<Evidence> evidence;
    private final Long lineCount;
    private final MatchResponse matchResponse;
    private final ScanConfig scanConfig;
    private final URI appBase;
    private final ComponentMethodMapper methodScanResult;

    private ScanReport(Builder builder) {
        this.scanPath = builder.scanPath;
        this.duration = builder.duration;
        this.evidence = builder.evidence;
        this.lineCount = builder.lineCount;
        this.matchResponse = builder.matchResponse;
        this.scanConfig = builder.scanConfig;
        this.appBase = builder.appBase;
        this.methodScanResult = builder.methodScanResult;
    }

    public String getScanPath() {
        return scanPath;
    }

    /**
     * @return the scan's duration in seconds
     */
    public long getDuration() {
        return duration;
    }

    public ImmutableSet<Evidence> getEvidence() {
        return evidence;
    }

    @Nullable
    public Long getLineCount() {
        return lineCount;
    }

    public MatchResponse getMatchResponse() {
        return matchResponse;
    }

    public ScanConfig getScanConfig() {
        return scanConfig;
    }

    public URI getAppBase() {
        return appBase;
    }

    /**
     * @return the call chains found, or null when no method scan ran
     */
    @Nullable
    public ComponentMethodMapper getMethodScanResult() {
        return methodScanResult;
    }
}
