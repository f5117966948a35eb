package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMType;

/**
 * A repository as the agent reports it to the platform and to the {@code list} verb.
 */
public class Repository {

    private String id;
    private String name;
    private String owner;
    private String url;
    private String cloneUrl;
    private boolean isPrivate;
    private SCMType scmType;

    public static Repository fromSCMRepository(SCMRepository scmRepository, SCMType scmType) {
        final Repository repository = new Repository();
        repository.setId(scmRepository.getId());
        repository.setName(scmRepository.getName());
        repository.setOwner(scmRepository.getOwner());
        repository.setUrl(scmRepository.getUrl());
        repository.setCloneUrl(scmRepository.getCloneUrl());
        repository.setPrivate(scmRepository.isPrivate());
        repository.setScmType(scmType);
        return repository;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCloneUrl() {
        return cloneUrl;
    }

    public void setCloneUrl(String cloneUrl) {
        this.cloneUrl = cloneUrl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    /**
     * What {@code list} prints, e.g. "acme/widget (https://host/acme/widget.git)".
     */
    @Override
    public String toString() {
        return owner + "/" + name + " (" + cloneUrl + ")";
    }
}
