package com.obbevia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The licence the platform reports for this agent's organisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseData {

    private PlanType planType;

    public PlanType getPlanType() {
        return planType;
    }

    public void setPlanType(PlanType planType) {
        this.planType = planType;
    }
}
