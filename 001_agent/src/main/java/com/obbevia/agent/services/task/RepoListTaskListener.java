/*
 * Answers the server's repository queries: getting one repository, listing collections, listing
 * repositories and gathering permissions. Each subscriber method receives a request posted on the
 * event bus and asks the repo list service for the data. Where needed, it stamps the request's
 * task id on the response, then sends the response back through the comms service. The config
 * service is read only when listing repositories, to report the SCM type.
 */
package com.obbevia.agent.services.task;

import com.google.common.eventbus.Subscribe;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.RepoListService;
import com.obbevia.agent.services.comm.CommsService;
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
import com.obbevia.scm.core.TargetType;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoListTaskListener implements TaskListener {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(RepoListTaskListener.class);

    private final ConfigService configService;
    private final CommsService commsService;
    private final RepoListService repoListService;

    /**
     * Built by the dependency injector; the three services are held for the listener's lifetime
     * and shared by all four handlers.
     */
    @Inject
    public RepoListTaskListener(
            final CommsService commsService,
            final ConfigService configService,
            final RepoListService repoListService) {
        this.commsService = commsService;
        this.configService = configService;
        this.repoListService = repoListService;
    }

    @Subscribe
    public void onGetRepo(GetRepoRequestMessage message) {
        LOGGER.info("Getting a repository [taskId={}, repoUrl={}]",
                message.getTaskId(), message.getRepoUrl());
        final GetRepoResponseMessage response
                = repoListService.getRepo(message);
        // Autocreate and task id are copied from the request onto whatever the service returned,
        // so the reply always echoes the request's values. An exception from the service escapes
        // to the event bus, and no reply is sent.
        response.setAutocreate(message.getAutocreate());
        response.setTaskId(message.getTaskId());
        commsService.sendMessage(response);
    }

    @Subscribe
    public void onListCollections(ListCollectionsRequestMessage message) {
        LOGGER.info("Listing collections [taskId={}]",
                message.getTaskId());
        final ListCollectionsResponseMessage response
                = repoListService.listCollections(message);
        LOGGER.info("Task processed [taskId={}, collectionsCount={}]",
                response.getTaskId(), response.getAggregationList().size());
        commsService.sendMessage(response);
    }

    @Subscribe
    public void onListRepos(ListReposRequestMessage message) {

        LOGGER.info("Listing repositories [taskId={}, target={}]",
                message.getTaskId(),
                message.getTarget());

        final AgentConfig config = this.configService.getConfiguration();

        final TargetType targetType = message.getTargetType();

        // A null target type asks for both kinds. Example: null gives doUser=true and doOrgs=true;
        // INDIVIDUAL gives only doUser; COLLECTION gives only doOrgs; any other value leaves both
        // false.
        final boolean doUser = null  == targetType
                || targetType == TargetType.INDIVIDUAL;

        final boolean doOrgs = null == targetType
                || targetType == TargetType.COLLECTION;

        // The response is built here rather than by the service, so task id and SCM type are set
        // even when listing fails.
        final ListReposResponseMessage response = new ListReposResponseMessage();
        response.setTaskId(message.getTaskId());
        response.setScmType(config.getScmType());
        try {
            final List<Repository> repos =
                    repoListService.getRepositoryList(doUser, doOrgs);
            response.setRepositories(repos);
        } catch (Exception e) {
            response.setScmError(SCMError.fromThrowable(e));
        }

        LOGGER.info("Task processed [taskId={}, repoCount={}]",
                response.getTaskId(),
                response.getRepositories().size());
        commsService.sendMessage(response);
    }

    @Subscribe
    public void onGatherPermissions(GatherPermissionsRequestMessage message) {
        LOGGER.info("Gathering Permissions[taskId={}]", message.getTaskId());

        final GatherPermissionsResponseMessage response
                = repoListService.gatherPermissions(message);
        response.setTaskId(message.getTaskId());
        LOGGER.info("Task processed [taskId={}]", message.getTaskId());
        commsService.sendMessage(response);
    }

}
