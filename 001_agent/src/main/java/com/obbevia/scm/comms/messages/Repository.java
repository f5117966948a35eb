package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMType;

/**
 * A repository as the agent reports it to the platform and to the {@code list} verb: a
 * connector's repository with its host's type.
 */
public class Repository extends SCMRepository {

    private final SCMType scmType;

    private Repository(SCMRepository repo, SCMType scmType) {
        super(repo.getId(), repo.getName(), repo.getOwner(), repo.getUrl(), repo.getCloneUrl(), repo.isPrivate());
        this.scmType = scmType;
    }

    public static Repository fromSCMRepository(SCMRepository scmRepository, SCMType scmType) {
        return new Repository(scmRepository, scmType);
    }

    public SCMType getScmType() {
        return scmType;
    }

    /**
     * What {@code list} prints, e.g. "acme/widget (https://host/acme/widget.git)".
     */
    @Override
    public String toString() {
        return getOwner() + "/" + getName() + " (" + getCloneUrl() + ")";
    }
}
