/*
 * Handles the list verb by printing each repository returned by the repo list service, optionally
 * restricted to user-owned or organization-owned ones.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.FatalException;
import com.obbevia.agent.services.RepoListService;
import com.obbevia.scm.comms.messages.Repository;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import joptsimple.OptionDeclarer;

public class ListCommand implements CommandLineVerb {
    private static final String VERB = "list";

    private static final String ONLY_ORGS_ARG = "only-orgs";
    private static final String ONLY_USER_ARG = "only-user";

    private final RepoListService repoListService;

    @Inject
    public ListCommand(RepoListService repoListService) {
        this.repoListService = repoListService;
    }

    @Override
    public void execute(Map<String, List<?>> options, List<String> args) {
        final boolean onlyUser = options.containsKey(ONLY_USER_ARG);
        final boolean onlyOrgs = options.containsKey(ONLY_ORGS_ARG);

        // The two restrictions contradict, so giving both is fatal.
        if (onlyUser && onlyOrgs) {
            throw new FatalException("Please specify just one \"only-*\" option", 1);
        }

        // No flag gives user and orgs both true, --only-user gives user only, and --only-orgs
        // gives orgs only.
        final boolean doUser = onlyUser || !onlyOrgs;
        final boolean doOrgs = !onlyUser;

        List<Repository> repos = repoListService.getRepositoryList(doUser, doOrgs);

        for (Repository repo : repos) {
            // Each line shows the repository's own toString text.
            System.out.println("Repo = " + repo);
        }
    }

    @Override
    public void registerOptions(OptionDeclarer options) {
        // Both options are plain flags with no argument; only their presence is checked.
        options.accepts(ONLY_USER_ARG, "List only the User-owned Repositories instead of all of them");
        options.accepts(ONLY_ORGS_ARG, "List only the Organization-owned Repositories instead of all of them");
    }

    @Override
    public String getCommandLineName() {
        return VERB;
    }
}
