/*
 * Declares the scan workflow: checking a project directory's config, running a scan into a
 * ScanContainer, building an optional report from that container, and handling collection errors
 * on a log stream. The constants name the project config file and a history window in days.
 */
package com.obbevia.agent.services;

import com.google.common.base.Optional;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.util.io.renderers.ScanReport;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

public interface ScanService {
    String PROJECT_CONFIG_FILENAME = ".srcclr.json";
    int GIT_HISTORY_DAYS = 30;

    boolean isVulnerableUploadInProjectConfig(final File projectDir);

    ScanContainer performScan(@Nonnull final ScanServiceConfig scanServiceConfig) throws CollectionException;

    /**
     * Takes a ScanContainer such as performScan returns and may give an absent report.
     */
    Optional<ScanReport> buildReport(@Nonnull final ScanServiceConfig scanServiceConfig,
                                            @Nonnull final ScanContainer scanContainer) throws IOException;

    void handleScanError(@Nonnull final CollectionException e, @Nonnull final LogStream scanLog);
}
