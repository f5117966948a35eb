package com.obbevia.scm.comms.messages.cron;

import com.obbevia.scm.comms.messages.AbstractMessage;

import java.util.Date;

/**
 * Asks the platform to run the scheduled scan of the agent's repositories.
 */
public class CronScheduledScanMessage extends AbstractMessage {

    private Date nextRequestDate;
    private String cronExpression;

    public Date getNextRequestDate() {
        return nextRequestDate;
    }

    public void setNextRequestDate(Date nextRequestDate) {
        this.nextRequestDate = nextRequestDate;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
