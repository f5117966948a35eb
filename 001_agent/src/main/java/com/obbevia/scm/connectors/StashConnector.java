package com.obbevia.scm.connectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static com.obbevia.scm.connectors.ScmRestClient.text;

/**
 * A client of the Bitbucket Server (formerly Stash) REST API under {@code <scmUrl>/rest/api/1.0}.
 * Collections are projects, named by key; a user's own repositories are in the personal project
 * {@code ~<username>}. Authenticates with {@code Bearer <scmToken>}, else Basic.
 */
public class StashConnector implements SCMConnector {

    private final String apiBase;
    private final ScmRestClient client = new ScmRestClient("Bitbucket Server", null);

    /**
     * @param scmUrl the host's root URL, e.g. https://bitbucket.example.com
     */
    public StashConnector(String scmUrl) {
        this.apiBase = StringUtils.removeEnd(scmUrl, "/") + "/rest/api/1.0";
    }

    @Override
    public SCMRepository getRepo(SCMAuth auth, SCMTarget target, String repoName) throws IOException {
        final String url = apiBase + "/projects/" + target.getName() + "/repos/" + repoName;
        return toRepository(client.get(url, ScmRestClient.authorization(auth, "Bearer")).body);
    }

    @Override
    public Iterable<SCMAggregate> listAggregates(SCMAuth auth, SCMTarget target) throws IOException {
        final List<SCMAggregate> result = new ArrayList<>();
        for (JsonNode project : getAll("/projects", auth)) {
            result.add(new SCMAggregate(text(project, "key")));
        }
        return result;
    }

    /**
     * A COLLECTION target lists its project's repositories; otherwise the user's personal project
     * is listed, which needs a username (with a token alone the list is empty).
     */
    @Override
    public List<SCMRepository> listRepositories(SCMAuth auth, SCMTarget target) throws IOException {
        final String projectKey;
        if (target.getType() == TargetType.COLLECTION) {
            projectKey = target.getName();
        } else if (auth != null && StringUtils.isNotEmpty(auth.getUsername())) {
            projectKey = "~" + auth.getUsername();
        } else {
            return Collections.emptyList();
        }
        final List<SCMRepository> result = new ArrayList<>();
        for (JsonNode repo : getAll("/projects/" + projectKey + "/repos", auth)) {
            result.add(toRepository(repo));
        }
        return result;
    }

    /**
     * Checks the credentials by listing projects; Bitbucket Server names no scopes, so passing
     * credentials hold REPO_READ.
     */
    @Override
    public List<String> validateSCMPermissions(SCMAuth auth, SCMTarget target) throws IOException {
        client.get(apiBase + "/projects?limit=1", ScmRestClient.authorization(auth, "Bearer"));
        return new ArrayList<>(Collections.singletonList("REPO_READ"));
    }

    @Override
    public SCMType getConnectorType() {
        return SCMType.STASH;
    }

    /**
     * The values of every page, asking for {@code start=<nextPageStart>} until {@code isLastPage}.
     */
    private List<JsonNode> getAll(String path, SCMAuth auth) throws IOException {
        final String authorization = ScmRestClient.authorization(auth, "Bearer");
        final List<JsonNode> result = new ArrayList<>();
        int start = 0;
        while (true) {
            final JsonNode page = client.get(apiBase + path + "?start=" + start, authorization).body;
            for (JsonNode value : page.path("values")) {
                result.add(value);
            }
            if (page.path("isLastPage").asBoolean(true) || !page.hasNonNull("nextPageStart")) {
                return result;
            }
            start = page.get("nextPageStart").asInt();
        }
    }

    private static SCMRepository toRepository(JsonNode repo) {
        String cloneUrl = null;
        for (JsonNode link : repo.path("links").path("clone")) {
            if ("http".equals(text(link, "name"))) {
                cloneUrl = text(link, "href");
            }
        }
        return new SCMRepository(text(repo, "id"), text(repo, "slug"), text(repo.path("project"), "key"),
                text(repo.path("links").path("self").path(0), "href"), cloneUrl, !repo.path("public").asBoolean());
    }
}
