/*
 * Serves repository queries by driving an SCM connector chosen from the agent configuration. The
 * four request/response methods share one shape: read the configuration, resolve the SCM type and
 * connector, build credentials, call the connector, and catch every Throwable into the response's
 * scmError instead of throwing. Three of them take the request's auth token when it is non-empty
 * and the configured token otherwise, with username and password always from configuration;
 * getRepo builds its auth through the configuration instead. getRepositoryList composes listRepos
 * and listCollections and turns any scmError into a FatalException, so it either returns
 * everything or fails.
 */
package com.obbevia.agent.services;

import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.util.TaskAssert;
import com.obbevia.agent.util.URLDeconstructor;
import com.obbevia.scm.comms.messages.GatherPermissionsRequestMessage;
import com.obbevia.scm.comms.messages.GatherPermissionsResponseMessage;
import com.obbevia.scm.comms.messages.GetRepoRequestMessage;
import com.obbevia.scm.comms.messages.GetRepoResponseMessage;
import com.obbevia.scm.comms.messages.ListCollectionsRequestMessage;
import com.obbevia.scm.comms.messages.ListCollectionsResponseMessage;
import com.obbevia.scm.comms.messages.ListReposRequestMessage;
import com.obbevia.scm.comms.messages.ListReposResponseMessage;
import com.obbevia.scm.comms.messages.Repository;
import com.obbevia.scm.comms.messages.SCMError;
import com.obbevia.scm.connectors.SCMConnector;
import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoListServiceImpl implements RepoListService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepoListServiceImpl.class);
    /**
     * Queried at the start of each operation rather than cached in this class.
     */
    private final ConfigService configService;

    @Inject
    public RepoListServiceImpl(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public List<Repository> getRepositoryList(final boolean ownedRepos, final boolean orgRepos) {
        final List<Repository> results = new ArrayList<>();
        if (ownedRepos) {
            final ListReposRequestMessage listReposRequestMessage = new ListReposRequestMessage();
            // The request carries no auth token, so listRepos falls back to the configured SCM
            // token; no target name is set for an individual listing.
            listReposRequestMessage.setTargetType(TargetType.INDIVIDUAL);
            final ListReposResponseMessage listReposResponseMessage = listRepos(listReposRequestMessage);
            // Checked before reading the repositories, because a failed listRepos never sets them.
            throwIfFailed(listReposResponseMessage.getScmError());
            List<Repository> repos = listReposResponseMessage.getRepositories();
            results.addAll(repos);
        }
        if (orgRepos) {
            // Names are gathered first, and each collection is then listed with its own request:
            // three collections with ownedRepos set make one listCollections call and four
            // listRepos calls.
            final List<String> orgNames = new ArrayList<>();
            final ListCollectionsRequestMessage listCollectionsRequestMessage = new ListCollectionsRequestMessage();
            final ListCollectionsResponseMessage listCollectionsResponseMessage = listCollections(listCollectionsRequestMessage);
            throwIfFailed(listCollectionsResponseMessage.getScmError());
            final List<SCMAggregate> scmList = listCollectionsResponseMessage.getAggregationList();
            for (SCMAggregate scm : scmList) {
                String name = scm.getName();
                orgNames.add(name);
            }
            for (String orgName : orgNames) {
                final ListReposRequestMessage listReposRequestMessage = new ListReposRequestMessage();
                listReposRequestMessage.setTargetType(TargetType.COLLECTION);
                listReposRequestMessage.setTarget(orgName);
                final ListReposResponseMessage listReposResponseMessage = listRepos(listReposRequestMessage);
                // A failure on any one collection aborts the whole method and discards the
                // repositories already gathered.
                throwIfFailed(listReposResponseMessage.getScmError());
                List<Repository> repos = listReposResponseMessage.getRepositories();
                results.addAll(repos);
            }
        }
        return results;
    }

    /**
     * A listing the SCM refused fails the whole list with the connector's message.
     */
    private static void throwIfFailed(final SCMError scmError) {
        // A null error means the listing succeeded; only the error's title reaches the
        // FatalException.
        if (scmError != null) {
            throw new FatalException(scmError.getTitle());
        }
    }

    @Override
    public GetRepoResponseMessage getRepo(final GetRepoRequestMessage getRepoRequestMessage) {
        final AgentConfig agentConfig = configService.getConfiguration();
        final GetRepoResponseMessage getRepoResponseMessage = new GetRepoResponseMessage();
        try {
            final SCMType scmType = agentConfig.getSCMTypeOrThrow(getRepoRequestMessage.getScmType());
            // Unlike the other methods, the credentials come from the configuration's getSCMAuth
            // given the request token, not from the empty-token fallback built in those methods.
            final SCMAuth scmAuth = agentConfig.getSCMAuth(getRepoRequestMessage.getAuthToken());

            // The repository URL is split into a target name and a repository name for the
            // connector.
            final URLDeconstructor urlDeconstructor = TaskAssert.getDeconstructorOrThrow(scmType, getRepoRequestMessage.getRepoUrl());

            SCMConnector scmConnector = agentConfig.determineScmConnector(scmType);

            final String targetName = urlDeconstructor.getTargetName();
            // The target gets only a name; its type is left to the builder's default.
            final SCMTarget scmTarget = new SCMTarget.Builder()
                    .withName(targetName)
                    .build();
            final SCMRepository scmRepository = scmConnector.getRepo(scmAuth, scmTarget, urlDeconstructor.getRepoName());

            // The repository is tagged with the requested SCM type.
            getRepoResponseMessage.setRepository(Repository.fromSCMRepository(scmRepository, scmType));
        } catch (Throwable t) {
            LOGGER.error("Could not fetch repo \"{}\" because {}", getRepoRequestMessage.getRepoUrl(), t.getMessage());
            getRepoResponseMessage.setScmError(SCMError.fromThrowable(t));
        }

        return getRepoResponseMessage;
    }

    @Override
    public ListCollectionsResponseMessage listCollections(final ListCollectionsRequestMessage listCollectionsRequestMessage) {
        final AgentConfig agentConfig = configService.getConfiguration();
        final ListCollectionsResponseMessage listCollectionsResponseMessage = new ListCollectionsResponseMessage();
        // The task id is copied before the try, so even a failed response carries it.
        listCollectionsResponseMessage.setTaskId(listCollectionsRequestMessage.getTaskId());
        try {

            final SCMType scmType = agentConfig.getSCMTypeOrThrow(listCollectionsRequestMessage.getScmType());
            final SCMConnector scmConnector = agentConfig.determineScmConnector(scmType);
            final String messageAuthToken = listCollectionsRequestMessage.getAuthToken();
            // An empty or null request token falls back to the configured one: a request token of
            // "" uses the configured token, while any non-empty value is used as is.
            final String authToken = StringUtils.isEmpty(messageAuthToken)
                    ? agentConfig.getScmToken()
                    : messageAuthToken;

            final SCMAuth scmAuth = new SCMAuth.Builder()
                    .withAuthToken(authToken)
                    .withUsername(agentConfig.getScmUsername())
                    .withPassword(agentConfig.getScmPassword())
                    .build();
            // Lists with the empty target and appends each result to the response's aggregation
            // list, which therefore must be mutable.
            for (SCMAggregate scmAggregate : scmConnector.listAggregates(scmAuth, SCMTarget.EMPTY)) {
                listCollectionsResponseMessage.getAggregationList().add(scmAggregate);
            }
        } catch (Throwable t) {
            LOGGER.error("Could not list collections because {}", t.getMessage());
            listCollectionsResponseMessage.setScmError(SCMError.fromThrowable(t));
        }
        return listCollectionsResponseMessage;
    }

    @Override
    public ListReposResponseMessage listRepos(final ListReposRequestMessage listReposRequestMessage) {
        final AgentConfig agentConfig = configService.getConfiguration();
        final ListReposResponseMessage listReposResponseMessage = new ListReposResponseMessage();
        try {
            final SCMType scmType = agentConfig.getSCMTypeOrThrow(listReposRequestMessage.getScmType());

            final SCMConnector scmConnector = agentConfig.determineScmConnector(scmType);
            final String messageAuthToken = listReposRequestMessage.getAuthToken();
            final String authToken = StringUtils.isEmpty(messageAuthToken)
                    ? agentConfig.getScmToken()
                    : messageAuthToken;

            final SCMAuth scmAuth = new SCMAuth.Builder()
                    .withAuthToken(authToken)
                    .withUsername(agentConfig.getScmUsername())
                    .withPassword(agentConfig.getScmPassword())
                    .build();

            // Type and name come straight from the request; an individual listing from
            // getRepositoryList leaves the name unset.
            final SCMTarget scmTarget = new SCMTarget.Builder()
                    .withType(listReposRequestMessage.getTargetType())
                    .withName(listReposRequestMessage.getTarget())
                    .build();

            final List<SCMRepository> scmRepositoryList = scmConnector.listRepositories(scmAuth, scmTarget);
            final List<Repository> repositories = new ArrayList<>();

            for (SCMRepository scmRepository : scmRepositoryList) {
                // Each repository is tagged with the connector's own type rather than the type
                // named in the request.
                repositories.add(Repository.fromSCMRepository(scmRepository, scmConnector.getConnectorType()));
            }

            listReposResponseMessage.setRepositories(repositories);
            listReposResponseMessage.setScmType(scmConnector.getConnectorType());
        } catch (Throwable t) {
            LOGGER.error("Could not list repositories: {}", t.getMessage());
            // On failure neither repositories nor scmType is set; only the error is.
            listReposResponseMessage.setScmError(SCMError.fromThrowable(t));
        }
        return listReposResponseMessage;
    }

    @Override
    public GatherPermissionsResponseMessage gatherPermissions(GatherPermissionsRequestMessage gatherPermissionsRequestMessage) {
        final GatherPermissionsResponseMessage gatherPermissionsResponseMessage = new GatherPermissionsResponseMessage();
        try {
            // Read inside the try here, so a configuration failure also becomes an scmError
            // instead of escaping.
            final AgentConfig agentConfig = configService.getConfiguration();
            final SCMType scmType = agentConfig.getSCMTypeOrThrow(gatherPermissionsRequestMessage.getScmType());
            final SCMConnector scmConnector = agentConfig.determineScmConnector(scmType);
            final String messageAuthToken = gatherPermissionsRequestMessage.getAuthToken();
            final String authToken = StringUtils.isEmpty(messageAuthToken)
                    ? agentConfig.getScmToken()
                    : messageAuthToken;

            final SCMAuth scmAuth = new SCMAuth.Builder()
                    .withAuthToken(authToken)
                    .withUsername(agentConfig.getScmUsername())
                    .withPassword(agentConfig.getScmPassword())
                    .build();
            // The connector checks the permissions of these credentials, called with null as its
            // second argument.
            gatherPermissionsResponseMessage.setPermissions(scmConnector.validateSCMPermissions(scmAuth, null));
        } catch (Throwable t) {
            // Logged at warn, where the other methods use error.
            LOGGER.warn("Error occurred while retrieving permissions: {}", t.getMessage());
            gatherPermissionsResponseMessage.setScmError(SCMError.fromThrowable(t));
        }
        return gatherPermissionsResponseMessage;
    }
}
