package com.obbevia.scm.core;

/**
 * A repository as a connector read it from its host.
 */
public class SCMRepository {

    private final String id;
    private final String name;
    private final String owner;
    private final String url;
    private final String cloneUrl;
    private final boolean isPrivate;

    /**
     * @param id the host's id of the repository, or null
     * @param name the repository's name as its URLs use it
     * @param owner the user or collection holding it
     * @param url its web page
     * @param cloneUrl its HTTP clone URL
     * @param isPrivate whether only some users may see it
     */
    public SCMRepository(String id, String name, String owner, String url, String cloneUrl, boolean isPrivate) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.url = url;
        this.cloneUrl = cloneUrl;
        this.isPrivate = isPrivate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getUrl() {
        return url;
    }

    public String getCloneUrl() {
        return cloneUrl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
