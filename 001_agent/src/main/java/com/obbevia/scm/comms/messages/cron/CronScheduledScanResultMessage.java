package com.obbevia.scm.comms.messages.cron;

import com.obbevia.scm.comms.messages.AbstractMessage;

import java.util.Date;

/**
 * The platform's answer to a scheduled scan: repositories imported (null when the sync failed)
 * and scanned, and when the next scan is due.
 */
public class CronScheduledScanResultMessage extends AbstractMessage {

    private Integer importedRepoCount;
    private Integer scanRepoCount;
    private Date nextRequestDate;

    public Integer getImportedRepoCount() {
        return importedRepoCount;
    }

    public void setImportedRepoCount(Integer importedRepoCount) {
        this.importedRepoCount = importedRepoCount;
    }

    public Integer getScanRepoCount() {
        return scanRepoCount;
    }

    public void setScanRepoCount(Integer scanRepoCount) {
        this.scanRepoCount = scanRepoCount;
    }

    public Date getNextRequestDate() {
        return nextRequestDate;
    }

    public void setNextRequestDate(Date nextRequestDate) {
        this.nextRequestDate = nextRequestDate;
    }
}
