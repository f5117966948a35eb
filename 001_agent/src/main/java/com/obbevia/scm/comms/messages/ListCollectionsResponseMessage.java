package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMAggregate;

import java.util.ArrayList;
import java.util.List;

/**
 * The collections found, or why they could not be listed.
 */
public class ListCollectionsResponseMessage extends SCMResponseMessage {

    private final List<SCMAggregate> aggregationList = new ArrayList<>();

    public List<SCMAggregate> getAggregationList() {
        return aggregationList;
    }
}
