package com.obbevia.api.data.git;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Git metadata of the scanned repository, sent with a match: the checked-out branch and commit,
 * the origin's URL, and the commits and authors of the recent days.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaGit {

    private String branch;
    private String headCommit;
    private String remoteUrl;
    private int recentCommitCount;
    private List<String> recentAuthors = new ArrayList<>();

    /**
     * @return the current branch, or null when the HEAD is detached
     */
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * @return the full hash of the HEAD commit, or null in a repository without commits
     */
    public String getHeadCommit() {
        return headCommit;
    }

    public void setHeadCommit(String headCommit) {
        this.headCommit = headCommit;
    }

    /**
     * @return the URL of the "origin" remote, or null when there is none
     */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * @return the number of commits in the period asked for
     */
    public int getRecentCommitCount() {
        return recentCommitCount;
    }

    public void setRecentCommitCount(int recentCommitCount) {
        this.recentCommitCount = recentCommitCount;
    }

    /**
     * @return the distinct authors of those commits
     */
    public List<String> getRecentAuthors() {
        return recentAuthors;
    }

    public void setRecentAuthors(List<String> recentAuthors) {
        this.recentAuthors = recentAuthors;
    }
}
