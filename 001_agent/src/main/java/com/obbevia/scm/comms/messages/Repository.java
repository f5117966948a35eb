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
        repository.id = scmRepository.getId();
        repository.name = scmRepository.getName();
        repository.owner = scmRepository.getOwner();
        repository.url = scmRepository.getUrl();
        repository.cloneUrl = scmRepository.getCloneUrl();
        repository.isPrivate = scmRepository.isPrivate();
        repository.scmType = scmType;
        return repository;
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

    public SCMType getScmType() {
        return scmType;
    }

    /**
     * What {@code list} prints, e.g. "acme/widget (https://host/acme/widget.git)".
     */
    @Override
    public String toString() {
        return owner + "/" + name + " (" + cloneUrl + ")";
    }
}
