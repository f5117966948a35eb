package com.obbevia.scm.comms.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the credentials hold on the source code host, or why they could not be read.
 */
public class GatherPermissionsResponseMessage extends SCMResponseMessage {

    private List<String> permissions = new ArrayList<>();

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
