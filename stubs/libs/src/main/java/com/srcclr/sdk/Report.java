// Stand-in for the third-party SDK's com.srcclr.sdk.Report: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry answer: one record per graph sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Report {

    private List<Record> records = new ArrayList<>();

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }
}
