/*
 * Turns a scan's collection result into a match query, posts it to the API's /match endpoint and
 * parses the reply. The public match builds the query from the scan configuration and the result.
 * It logs start and end stages on the scan's log stream and hands the HTTP work to the private
 * overload. An IOException from the request is logged as fatal on the stream and rethrown as
 * ConfigException; a non-200 status instead raises FatalException from the overload.
 */
package com.obbevia.agent.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.commands.CommandUtils;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.Response;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.api.data.match.MatchQuery;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionResult;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MatchServiceImpl implements MatchService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MatchServiceImpl.class);

    @Override
    public MatchResponse match(
            @Nonnull final ScanServiceConfig scanConfig,
            @Nonnull final CollectionResult result,
            final boolean withMethods,
            @Nonnull final MetaGit metaGit,
            @Nonnull final LogStream logStream
    ) throws IOException {
        // Copies the evidence into a new list before handing it to the query builder.
        final List<Evidence> evidenceList = new ArrayList<>(result.getEvidence());
        final String scanId = scanConfig.scanId;

        final MatchQuery.Builder builder = new MatchQuery.Builder()
                .withMetaGit(metaGit)
                .withScanId(scanId)
                .withEvidence(evidenceList)
                .requestVulnMethods(withMethods)
                .requestPublicMethods(withMethods)
                .withLinesOfCode(result.getLineCount())
                .persist(scanConfig.upload);

        final MatchQuery matchQuery = builder.build();

        final MatchResponse matchResponse;
        try {
            logStream.log(
                    "com.srcclr.matching.start",
                    Stage.EVIDENCE_MATCHING, "Matching evidence against Librarian"
            );
            matchResponse = this.match(scanConfig.config, matchQuery);
            logStream.log(
                    "com.srcclr.matching.end",
                    Stage.EVIDENCE_MATCHING, "Finished matching evidence against Librarian"
            );
        } catch (final IOException err) {
            // The fatal entry is written before rethrowing, so the log stream records the failure
            // even though the caller receives an exception.
            logStream.logFatal(
                    "com.srcclr.matching.issue",
                    Stage.EVIDENCE_MATCHING, "Error matching evidence", null
            );
            // Callers see a ConfigException carrying the original message and cause, not the
            // IOException.
            throw new ConfigException(err.getMessage(), err);
        }
        return matchResponse;
    }

    private MatchResponse match(final AgentConfig config, final MatchQuery query) throws IOException {
        final Client client = CommandUtils.getObbeViaClient(config);

        // Generate the match URL
        final URI apiUrl = config.getApiUrl();
        // An absolute path replaces any path on the API URL, so the query goes to /match at the
        // host root.
        final URI matchUrl = apiUrl.resolve("/match");

        // Post the match query
        final Response<JsonNode> resp = client.jsonAPI(Client.Method.POST, matchUrl, query);

        // Ensure the response is 200 OK
        if (200 != resp.getStatusCode()) {
            final String msg = "Unexpected reply from ObbeVia match API: " +
                    resp.getStatusCode() + " " + resp.getStatusText();
            LOGGER.debug("{}\n{}", msg, resp.getPayload());
            throw new FatalException(msg, 1);
        }

        // Parse the JSON response to MatchResponse
        return new ObjectMapper()
                .readerFor(MatchResponse.class)
                .readValue(resp.getPayload());
    }
}
