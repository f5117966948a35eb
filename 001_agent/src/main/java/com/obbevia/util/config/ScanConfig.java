package com.obbevia.util.config;

import com.obbevia.api.data.LicenseData;

import org.apache.commons.lang3.StringUtils;

/**
 * What a scan's report was made under: its scan id, with the team's licence and, when required,
 * an API token. Built through {@link Builder}.
 */
public class ScanConfig {

    /**
     * Fills a new ScanConfig; {@link #build()} checks it.
     */
    public static class Builder {
        private LicenseData licenseData;
        private boolean apiTokenRequired = true;
        private String scanId;

        public Builder withLicenseData(LicenseData value) {
            this.licenseData = value;
            return this;
        }

        public Builder requireApiToken(boolean value) {
            this.apiTokenRequired = value;
            return this;
        }

        public Builder withScanID(String value) {
            this.scanId = value;
            return this;
        }

        /**
         * @throws ConfigException when the licence data is missing, or when an API token is
         *                         required and $SRCCLR_API_TOKEN gives none
         */
        public ScanConfig build() throws ConfigException {
            if (licenseData == null) {
                throw new ConfigException("A scan configuration needs the licence data");
            }
            if (apiTokenRequired && StringUtils.isBlank(System.getenv("SRCCLR_API_TOKEN"))) {
                throw new ConfigException("A scan configuration needs an API token in $SRCCLR_API_TOKEN");
            }
            return new ScanConfig(scanId);
        }
    }

    private final String scanId;

    private ScanConfig(String scanId) {
        this.scanId = scanId;
    }

    public String getScanId() {
        return scanId;
    }
}
