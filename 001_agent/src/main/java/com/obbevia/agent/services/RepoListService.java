/*
 * Declares repository operations against source-control systems: an aggregated repository list,
 * plus request/response calls for fetching one repository, listing collections, listing
 * repositories and gathering permissions.
 */
package com.obbevia.agent.services;

import com.obbevia.scm.comms.messages.GatherPermissionsRequestMessage;
import com.obbevia.scm.comms.messages.GatherPermissionsResponseMessage;
import com.obbevia.scm.comms.messages.GetRepoRequestMessage;
import com.obbevia.scm.comms.messages.GetRepoResponseMessage;
import com.obbevia.scm.comms.messages.ListCollectionsRequestMessage;
import com.obbevia.scm.comms.messages.ListCollectionsResponseMessage;
import com.obbevia.scm.comms.messages.ListReposRequestMessage;
import com.obbevia.scm.comms.messages.ListReposResponseMessage;
import com.obbevia.scm.comms.messages.Repository;

import java.util.List;

public interface RepoListService {
    /**
     * ownedRepos and orgRepos choose which listings are combined into the returned list.
     */
    List<Repository> getRepositoryList(boolean ownedRepos, boolean orgRepos);

    GetRepoResponseMessage getRepo(GetRepoRequestMessage getRepoRequestMessage);

    ListCollectionsResponseMessage listCollections(final ListCollectionsRequestMessage listCollectionsRequestMessage);

    ListReposResponseMessage listRepos(final ListReposRequestMessage listReposRequestMessage);

    GatherPermissionsResponseMessage gatherPermissions(final GatherPermissionsRequestMessage gatherPermissionsRequestMessage);
}
