/*
 * Splits a repository URL into host, target name and repository name. The constructor tries
 * patterns in a fixed order, and the first match sets all three fields. For Stash only, it first
 * tries the clone form and then the user and project web forms. For any type it then tries the
 * bare target/repo form, then the git@ form, and finally a general URI whose first two path
 * segments are taken.
 */
package com.obbevia.agent.util;

import com.obbevia.scm.core.SCMType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLDeconstructor {
    private static final Pattern SIMPLE = Pattern.compile("(?<target>\\w+)/(?<repo>\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GIT = Pattern.compile("git@(?<host>[\\w:\\.]+):(?<target>\\w+)/(?<repo>\\w+)\\.git", Pattern.CASE_INSENSITIVE);
    private static final Pattern STASH_CLONE = Pattern.compile("(?<scheme>http[s]?)://(?<host>[\\w:\\.]+)/scm/(?<target>[\\w~]+)/(?<repo>\\w+)\\.git", Pattern.CASE_INSENSITIVE);
    private static final Pattern STASH_WEB_USER = Pattern.compile("(?<scheme>http[s]?)://(?<host>[\\w:\\.]+)/users/(?<target>\\w+)/repos/(?<repo>\\w+)(?:/(?:browse)?)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern STASH_WEB_PROJECT = Pattern.compile("(?<scheme>http[s]?)://(?<host>[\\w:\\.]+)/projects/(?<target>\\w+)/repos/(?<repo>\\w+)(?:/(?:browse)?)?", Pattern.CASE_INSENSITIVE);
    private final String host;
    private final String targetName;
    private final String repoName;

    public URLDeconstructor(SCMType scmType, String url) throws URISyntaxException {

        Matcher m;

        if(SCMType.STASH.equals(scmType)) {

            m = STASH_CLONE.matcher(url);
            if(m.matches()) {
                this.targetName = m.group("target");
                this.repoName = m.group("repo");
                this.host = m.group("scheme")+"://"+m.group("host");
                return;
            }

            m = STASH_WEB_USER.matcher(url);
            if(m.matches()) {
                // A ~ is prefixed so user repositories get the target form the clone pattern
                // accepts, e.g. .../users/dev/repos/app gives target ~dev.
                this.targetName = '~'+m.group("target");
                this.repoName = m.group("repo");
                this.host = m.group("scheme")+"://"+m.group("host");
                return;
            }

            m = STASH_WEB_PROJECT.matcher(url);
            if(m.matches()) {
                this.targetName = m.group("target");
                this.repoName = m.group("repo");
                this.host = m.group("scheme")+"://"+m.group("host");
                return;
            }
        }

        m = SIMPLE.matcher(url);
        if (m.matches()) {
            this.targetName = m.group("target");
            this.repoName = m.group("repo");
            // The bare form carries no host, so getHost returns null here.
            this.host = null;
        } else if (GIT.matcher(url).matches()) {
            // A fresh matcher must run matches() before its groups can be read.
            m = GIT.matcher(url);
            m.matches();
            this.targetName = m.group("target");
            this.repoName = m.group("repo");
            this.host = m.group("host");
        } else {

            // A URISyntaxException from here propagates to the caller.
            URI uri = new URI(url);
            String path = uri.getPath();
            // A path like /team/app.git splits to an empty string, team, then app.git, so indexes
            // 1 and 2 are the first two segments.
            this.targetName = path.split("/")[1];
            String repo = path.split("/")[2];
            if (repo.endsWith(".git")) {
                repo = repo.substring(0, repo.length() - 4);
            }
            this.repoName = repo;
            String hostWithPort = uri.getScheme() + "://" + uri.getHost();
            if (uri.getPort() != -1) {
                hostWithPort += ":" + uri.getPort();
            }
            this.host = hostWithPort;
        }
    }

    public String getHost() {
        return this.host;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public String getRepoName() {
        return this.repoName;
    }
}
