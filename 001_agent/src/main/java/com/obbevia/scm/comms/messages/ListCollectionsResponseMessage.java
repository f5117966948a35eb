package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMAggregate;

import java.util.ArrayList;
import java.util.List;

/**
 * The collections found, or why they could not be listed.
 */
public class ListCollectionsResponseMessage extends AbstractMessage {

    private List<SCMAggregate> aggregationList = new ArrayList<>();
    private SCMError scmError;

    public List<SCMAggregate> getAggregationList() {
        return aggregationList;
    }

    public void setAggregationList(List<SCMAggregate> aggregationList) {
        this.aggregationList = aggregationList == null ? new ArrayList<SCMAggregate>() : aggregationList;
    }

    public SCMError getScmError() {
        return scmError;
    }

    public void setScmError(SCMError scmError) {
        this.scmError = scmError;
    }
}
