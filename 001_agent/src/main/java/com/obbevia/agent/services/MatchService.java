/*
 * Declares the call that sends a scan's collected evidence and git metadata to the matching
 * service and returns the match response, reporting transport failures as IOException.
 */
package com.obbevia.agent.services;

import com.obbevia.api.data.git.MetaGit;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.component.CollectionResult;

import java.io.IOException;

import javax.annotation.Nonnull;

public interface MatchService {
    MatchResponse match(
            @Nonnull final ScanServiceConfig scanConfig,
            @Nonnull final CollectionResult result,
            final boolean withMethods,
            @Nonnull final MetaGit metaGit,
            @Nonnull final LogStream logStream
    ) throws IOException;
}
