/*
 * Fetches license data from the API and checks that the plan is above OPEN. Both public methods
 * first call setLicenseDataOrThrow. It reads the configuration, tries the license call up to three
 * times and stores the result in a static field, which the methods then read. An error naming the
 * Agent domain class stops retrying at once. Running out of attempts or ending without data raises
 * FatalException.
 */
package com.obbevia.agent.services;

import com.google.common.base.Optional;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.commands.CommandUtils;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.api.data.LicenseData;
import com.obbevia.api.data.PlanType;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceImpl implements LicenseService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseServiceImpl.class);
    /**
     * Static, so every instance shares one value and each successful fetch overwrites it for all
     * of them.
     */
    private static LicenseData licenseData;

    private final ConfigService configService;

    @Inject
    public LicenseServiceImpl(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public LicenseData getLicenseData() {
        setLicenseDataOrThrow();
        return licenseData;
    }

    @Override
    public void mustBePro() throws LicenseException {
        setLicenseDataOrThrow();

        // A missing plan type counts as OPEN, so it fails the check below.
        final PlanType planType = Optional.fromNullable(licenseData.getPlanType())
            .or(PlanType.OPEN);

        // Enum comparison follows declaration order, so OPEN and any plan declared before it are
        // rejected; the exception always names TRIAL as the required plan.
        if (planType.compareTo(PlanType.OPEN) <= 0) {
            throw new LicenseException(PlanType.TRIAL, planType);
        }
    }

    private void setLicenseDataOrThrow() {
        final AgentConfig agentConfig = configService.getConfiguration();

        LOGGER.info("Checking Agent authentication against the ObbeVia API...");
        final int retries = 3;
        for (int i = 0; i < retries; ++i) {
            // Check Org and Agent credentials
            // Result is stored in the static field licenseData
            try {
                licenseData = CommandUtils.getObbeViaClient(agentConfig, null).license();
            } catch (IOException e) {
                LOGGER.debug("Unable to fetch the license data", e);
                // A message naming the Agent domain class is reported as a configured Agent that
                // no longer exists, which retrying cannot fix, so it is fatal on the first
                // attempt.
                if (e.getMessage().contains("com.obbevia.data.domain.Agent")) {
                    throwUnretryableError(e, "agent.yml");
                }
                // With three attempts, failures at i = 0 and i = 1 retry and the failure at i = 2
                // is fatal.
                if (i + 1 == retries) {
                    throwUnretryableError(e);
                } else {
                    continue;
                }
            }//try:catch
            break;
        }//for:retries

        // Reached without an exception only if license() returned null.
        if (licenseData == null) {
            String message = "Unable to validate the Team license due to a communication error";
            LOGGER.debug("Made it out of the retry loop without LicenseData; that's fatal");
            throw new FatalException(message, 1);
        }
    }

    private void throwUnretryableError(IOException e) {
        String message = "Unable to validate the Team license due to a communication error";
        throw new FatalException(message, e, 1);
    }

    private void throwUnretryableError(IOException e, String loadedFrom) {
        String formatting = "%n%n";
        String message = formatting + "The Agent credentials in \"%s\"(or any --config overrides) " +
            "specify an Agent that no longer exists" + formatting +
            "No retries are expected to fix this situation, and it is fatal.";
        // Each %n in the template becomes the platform line separator, and %s is replaced by the
        // file name passed in.
        throw new FatalException(String.format(message, loadedFrom), e, 1);
    }

}
