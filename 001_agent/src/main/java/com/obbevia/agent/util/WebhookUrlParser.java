/*
 * Parses a GitHub-style webhook URL lazily: each getter runs parse, which caches its results after
 * the first success. Leading path segments are dropped until one reads repos or orgs. The segment
 * after it is taken as the target name, and the last segment as the identifier.
 */
package com.obbevia.agent.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.net.URI;
import java.util.List;

public class WebhookUrlParser {

    private final URI url;
    private final SCMType scmType;
    private SCMTarget scmTarget;
    private String repoName;
    private String identifier;
    /**
     * Set only after every field is filled, so a failed parse throws again on each getter call.
     */
    private boolean parsed;

    public WebhookUrlParser(final URI url, final SCMType scmType) {
        this.url = url;
        this.scmType = scmType;
    }

    private void parse() {

        if(this.parsed) {
            return;
        }

        if(!scmType.isGitHubType()) {
            throw new UnsupportedOperationException("can only parse GitHub-esque webhooks");
        }

        final String path = url.getPath();

        List<String> components = Splitter.on("/").omitEmptyStrings().trimResults().splitToList(path);

        String root;

        scan:
        while(true) {

            // This runs before each segment is checked, so a path lacking repos and orgs, or
            // ending in one of them, fails here.
            if(components.size() < 2) {
                throw new WebhookParseException(url);
            }

            root = components.get(0);

            switch (root) {
                case "repos":
                case "orgs":
                    break scan;
                default:
                    components = components.subList(1, components.size());
            }
        }

        // For example, /api/v3/repos/acme/app/hooks/7 reduces to repos, acme, app, hooks, 7. That
        // gives target acme, repository app and identifier 7.
        if(components.size() < 4) {
            throw new WebhookParseException(url);
        }

        final String targetName = components.get(1);
        final TargetType targetType;

        switch (root) {
            case "repos":
                targetType = TargetType.INDIVIDUAL;
                this.repoName = components.get(2);
                break;
            case "orgs":
                // Org hooks set no repoName, so getRepoName returns null for them.
                targetType = TargetType.COLLECTION;
                break;
            default:
                throw new WebhookParseException(url);
        }

        this.scmTarget = new SCMTarget.Builder().withName(targetName).withType(targetType).build();
        this.identifier = Iterables.getLast(components);

        this.parsed = true;
    }

    public SCMTarget getScmTarget() {
        this.parse();
        return this.scmTarget;
    }

    public String getRepoName() {
        this.parse();
        return this.repoName;
    }

    public String getIdentifier() {
        this.parse();
        return this.identifier;
    }
}
