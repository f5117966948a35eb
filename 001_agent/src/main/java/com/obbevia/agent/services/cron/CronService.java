/*
 * Sends a scheduled-scan message each time a five-field cron expression from the config comes due.
 * `init` reads the expression, does nothing more if it is blank, and otherwise validates and
 * parses it, failing fatally on a malformed one. `run` then starts a self-renewing chain on a
 * single-thread scheduler: each task sends a CronScheduledScanMessage through CommsService and
 * schedules its successor. `shutdown` stops the scheduler.
 */
package com.obbevia.agent.services.cron;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.scm.comms.messages.cron.CronScheduledScanMessage;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

public class CronService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CronService.class);

    private ScheduledExecutorService executorService;

    private final ConfigService configService;
    private final CommsService comms;
    /**
     * After `innerInit` this holds the possibly rewritten expression, which each scan message
     * reports.
     */
    private String expression;
    private CronExpression cronExpression;

    @Inject
    public CronService(CommsService comms,
            ConfigService configService) {
        super();
        this.comms = comms;
        this.configService = configService;
    }

    @PostConstruct
    private void init() {
        this.expression = configService.getConfiguration().getScanScheduleCron();

        if (StringUtils.isBlank(this.expression)) {
            LOGGER.debug("Skipping CronService initialization due to blank expression");
            return;
        }

        this.executorService = Executors.newSingleThreadScheduledExecutor();
        try {
            innerInit();
        } catch (CronConfigurationException e) {
            String msg = String.format("Unable to configure cron functionality: \"%s\" is malformed", expression);
            LOGGER.debug(msg, e);
            // A malformed expression becomes a FatalException, while a blank one only leaves the
            // service unscheduled.
            throw new FatalException(msg, 10);
        }

    }

    @SuppressWarnings("null")
    public void run() {
        // Relies on `init` having created the executor and parsed `cronExpression`.
        scheduleNextRun();
    }

    @PreDestroy
    @SuppressWarnings("null")
    private void shutdown() {
        if (executorService == null) {
            return;
        }
        LOGGER.debug("shutting down");
        // Drops the pending run and interrupts one in progress.
        executorService.shutdownNow();

    }

    private void innerInit() throws CronConfigurationException {
        final AgentConfig agentConfig = configService.getConfiguration();
        this.expression = agentConfig.getScanScheduleCron();
        /**
         * basic validation
         */
        List<String> tokens = Splitter.onPattern("\\s").omitEmptyStrings().trimResults().splitToList(expression);
        // Exactly five whitespace-separated fields are required; seconds are added later, so a
        // six-field expression fails here.
        if (tokens.size() != 5) {
            throw new CronConfigurationException(expression);
        }
        String minuteExpression = tokens.get(0);
        if (!minuteExpression.matches("^(\\?|\\*|\\d+)$")) {
            throw new CronConfigurationException(expression);
        }

        LOGGER.info("Initializing agent cron with expression: " + expression);

        // A wildcard minute is pinned to the minute after now. At 10:59, "* 2 * * *" becomes "0 2
        // * * *" and fires once at 02:00 instead of every minute of that hour.
        if ("*".equals(minuteExpression)) { //do not run cron expression in minute field that wildcards minutes
            tokens = new ArrayList<>(tokens);//mutable
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 1);
            int minute = cal.get(Calendar.MINUTE);
            tokens.set(0, String.valueOf(minute));
            // This assigns the field, so the rewritten form is both parsed and reported in
            // messages.
            expression = Joiner.on(" ").join(tokens);
            LOGGER.info("rewrote minute field of cron expression: " + expression);
        }

        try {
            // Spring's CronExpression expects six fields with seconds first; the leading 0 fires
            // each run on the minute.
            this.cronExpression = CronExpression.parse("0 " + expression);//prefixing with 0 for the seconds field
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Bogus cron: \"{}\"", expression, e);
            throw new CronConfigurationException(expression);
        }

    }

    private void scheduleNextRun() {

        long now = System.currentTimeMillis();
        Date nextDate = nextDate();
        long nextTimestamp = nextDate.getTime();
        // A next time that is not after now ends the chain, because nothing further gets
        // scheduled.
        if (nextTimestamp <= now) {
            return;
        }
        long delay = nextTimestamp - now;
        LOGGER.debug("scheduling next run for: {}, or {} ms from now", nextDate, delay);
        // A one-shot task; the chain continues only because each run schedules its successor, so a
        // send blocked in retries delays every later run.
        this.executorService.schedule(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("Executing cron scan...");
                CronScheduledScanMessage message = new CronScheduledScanMessage();
                // Computed just after the firing time, so it is the following occurrence, which
                // the message reports.
                Date nextRequestDate = nextDate();
                message.setNextRequestDate(nextRequestDate);
                message.setCronExpression(CronService.this.expression);
                comms.sendMessage(message);
                CronService.this.scheduleNextRun();
            }
        },
                delay, TimeUnit.MILLISECONDS);

    }

    /** The first time after now that the expression matches. */
    private Date nextDate() {
        return Date.from(cronExpression.next(ZonedDateTime.now()).toInstant());
    }

}
