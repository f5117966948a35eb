// Stand-in for the vendor platform: the SCM hosts' REST APIs (GitHub v3 and Bitbucket Server shapes).
package com.obbevia.platform;

import static com.obbevia.platform.PlatformStandIn.answer;
import static com.obbevia.platform.PlatformStandIn.object;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obbevia.platform.PlatformStandIn.Answer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the SCM hosts the connectors call: serves the users, organisations (Bitbucket:
 * projects) and repositories of {@code scm.json} in the GitHub v3 shape (under {@code /api/v3})
 * and the Bitbucket Server shape (under {@code /rest/api/1.0}), for the user the request
 * authenticates as ({@code token X}, {@code Bearer X} or Basic login:password); 401 otherwise.
 * GitHub's {@code /user} also sends a token's user's scopes as {@code X-OAuth-Scopes}.
 */
final class ScmApi {

    private final PlatformStandIn platform;

    ScmApi(PlatformStandIn platform) {
        this.platform = platform;
    }

    /** GitHub v3: {@code path} is below {@code /api/v3}. */
    Answer github(String path, String auth) {
        JsonNode data = platform.readJson("scm.json");
        JsonNode user = authenticate(data, auth);
        // Any request without credentials that match a user of scm.json gets 401 here, unlike
        // GitHub, which also answers requests without credentials for public repositories and
        // organisations.
        if (user == null) {
            return answer(401, object().put("message", "Bad credentials"));
        }
        String login = user.path("login").asText();
        String[] parts = path.split("/");
        ArrayNode result = JsonNodeFactory.instance.arrayNode();
        if (path.equals("/user")) {
            Answer answer = answer(200, object().put("login", login));
            if (!auth.startsWith("Basic ")) {
                List<String> scopes = new ArrayList<>();
                user.path("scopes").forEach(scope -> scopes.add(scope.asText()));
                answer.headers.put("X-OAuth-Scopes", String.join(", ", scopes));
            }
            return answer;
        } else if (path.equals("/user/repos")) {
            for (JsonNode repo : repositories(data, login)) {
                result.add(githubRepo(repo));
            }
            return answer(200, result);
        } else if (path.equals("/user/orgs")) {
            for (JsonNode org : user.path("orgs")) {
                result.add(object().put("login", org.asText()));
            }
            return answer(200, result);
        } else if (parts.length == 4 && parts[1].equals("orgs") && parts[3].equals("repos")
                && isMember(user, parts[2])) {
            for (JsonNode repo : repositories(data, parts[2])) {
                result.add(githubRepo(repo));
            }
            return answer(200, result);
        } else if (parts.length == 4 && parts[1].equals("repos")) {
            for (JsonNode repo : repositories(data, parts[2])) {
                if (repo.path("name").asText().equals(parts[3]) && canSee(user, repo)) {
                    return answer(200, githubRepo(repo));
                }
            }
        }
        return answer(404, object().put("message", "Not Found"));
    }

    /** Bitbucket Server: {@code path} is below {@code /rest/api/1.0}; project {@code ~login} is a user's own. */
    Answer bitbucket(String path, String auth) {
        JsonNode data = platform.readJson("scm.json");
        JsonNode user = authenticate(data, auth);
        if (user == null) {
            ObjectNode error = object();
            error.putArray("errors").addObject().put("message", "Authentication failed. Please check your credentials and try again.");
            return answer(401, error);
        }
        String login = user.path("login").asText();
        String[] parts = path.split("/");
        ArrayNode values = JsonNodeFactory.instance.arrayNode();
        if (path.equals("/projects")) {
            for (JsonNode org : data.path("orgs")) {
                if (isMember(user, org.path("login").asText())) {
                    values.addObject().put("key", org.path("login").asText())
                            .put("name", org.path("name").asText(org.path("login").asText()));
                }
            }
            return answer(200, page(values));
        }
        if (parts.length >= 4 && parts[1].equals("projects") && parts[3].equals("repos")) {
            String key = parts[2];
            boolean own = key.equals("~" + login);
            if (own || isMember(user, key)) {
                for (JsonNode repo : repositories(data, own ? login : key)) {
                    if (parts.length == 4) {
                        values.add(bitbucketRepo(repo, key));
                    } else if (parts.length == 5 && repo.path("name").asText().equals(parts[4])) {
                        return answer(200, bitbucketRepo(repo, key));
                    }
                }
                if (parts.length == 4) {
                    return answer(200, page(values));
                }
            }
        }
        ObjectNode error = object();
        error.putArray("errors").addObject().put("message", "Not found: " + path);
        return answer(404, error);
    }

    private static JsonNode authenticate(JsonNode data, String auth) {
        if (auth == null) {
            return null;
        }
        String token = null;
        String basic = null;
        if (auth.startsWith("token ")) {
            token = auth.substring("token ".length()).trim();
        } else if (auth.startsWith("Bearer ")) {
            token = auth.substring("Bearer ".length()).trim();
        } else if (auth.startsWith("Basic ")) {
            basic = new String(Base64.getDecoder().decode(auth.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8);
        }
        for (JsonNode user : data.path("users")) {
            if (token != null && token.equals(user.path("token").asText(null))) {
                return user;
            }
            if (basic != null && user.hasNonNull("password")
                    && basic.equals(user.path("login").asText() + ":" + user.path("password").asText())) {
                return user;
            }
        }
        return null;
    }

    private static boolean isMember(JsonNode user, String org) {
        for (JsonNode member : user.path("orgs")) {
            if (member.asText().equals(org)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canSee(JsonNode user, JsonNode repo) {
        String owner = repo.path("owner").asText();
        return !repo.path("private").asBoolean() || owner.equals(user.path("login").asText()) || isMember(user, owner);
    }

    private static List<JsonNode> repositories(JsonNode data, String owner) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode repo : data.path("repositories")) {
            if (repo.path("owner").asText().equals(owner)) {
                result.add(repo);
            }
        }
        return result;
    }

    private String htmlUrl(JsonNode repo) {
        return repo.path("htmlUrl").asText(platform.getApiUrl() + repo.path("owner").asText() + "/" + repo.path("name").asText());
    }

    private String cloneUrl(JsonNode repo) {
        return repo.path("cloneUrl").asText(htmlUrl(repo) + ".git");
    }

    /**
     * GitHub's repository objects carry many more fields than the few set here.
     */
    private ObjectNode githubRepo(JsonNode repo) {
        ObjectNode result = object()
                .put("id", repo.path("id").asLong())
                .put("name", repo.path("name").asText())
                .put("full_name", repo.path("owner").asText() + "/" + repo.path("name").asText())
                .put("html_url", htmlUrl(repo))
                .put("clone_url", cloneUrl(repo))
                .put("private", repo.path("private").asBoolean());
        result.putObject("owner").put("login", repo.path("owner").asText());
        return result;
    }

    private ObjectNode bitbucketRepo(JsonNode repo, String projectKey) {
        ObjectNode result = object()
                .put("id", repo.path("id").asLong())
                .put("slug", repo.path("name").asText())
                .put("name", repo.path("name").asText())
                .put("public", !repo.path("private").asBoolean());
        result.putObject("project").put("key", projectKey);
        ObjectNode links = result.putObject("links");
        links.putArray("clone").addObject()
                .put("href", cloneUrl(repo))
                .put("name", "http");
        links.putArray("self").addObject().put("href", htmlUrl(repo));
        return result;
    }

    /**
     * Every value goes into one page marked last, without the start, limit, size and nextPageStart
     * fields Bitbucket Server sends, so a client's paging loop ends after one request.
     */
    private static ObjectNode page(ArrayNode values) {
        ObjectNode result = object();
        result.set("values", values);
        result.put("isLastPage", true);
        return result;
    }
}
