/*
 * Holds one scan's start time, collection result, license data and git metadata in final fields,
 * assembled through the nested Builder and read back through plain getters.
 */
package com.obbevia.agent.services;

import com.obbevia.api.data.LicenseData;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.engine.component.CollectionResult;

public class ScanContainer {
    private final long scanStart;
    private final CollectionResult collectionResult;
    private final LicenseData licenseData;
    private final MetaGit metaGit;

    /**
     * Setters return the builder for chaining, and build does no validation: any field never set
     * stays null, or 0 for scanStart.
     */
    public static class Builder {
        private long scanStart;
        private CollectionResult collectionResult;
        private LicenseData licenseData;
        private MetaGit metaGit;

        public ScanContainer.Builder withScanStart(final long scanStart) {
            this.scanStart = scanStart;
            return this;
        }

        public ScanContainer.Builder withCollectionResult(final CollectionResult collectionResult) {
            this.collectionResult = collectionResult;
            return this;
        }

        public ScanContainer.Builder withLicenseData(final LicenseData licenseData) {
            this.licenseData = licenseData;
            return this;
        }

        public ScanContainer.Builder withMetaGit(final MetaGit metaGit) {
            this.metaGit = metaGit;
            return this;
        }

        public ScanContainer build() {
            // The builder can be reused; values are copied at build time, so later setter calls do
            // not change containers already built.
            return new ScanContainer(this);
        }
    }

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private ScanContainer(final Builder builder) {
        this.scanStart = builder.scanStart;
        this.collectionResult = builder.collectionResult;
        this.licenseData = builder.licenseData;
        this.metaGit = builder.metaGit;
    }


    public long getScanStart() {
        return scanStart;
    }

    public CollectionResult getCollectionResult() {
        return collectionResult;
    }

    public LicenseData getLicenseData() {
        return licenseData;
    }

    public MetaGit getMetaGit() {
        return metaGit;
    }
}
