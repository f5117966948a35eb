package com.obbevia.api.data;

/**
 * The subscription plans, from the lowest up: premium checks compare declaration order.
 */
public enum PlanType {
    OPEN,
    TRIAL
}
