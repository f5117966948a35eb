/*
 * Unchecked exception reporting that a feature needs a higher plan than the current one; it stores
 * both plan types and builds its message from them each time getMessage is called.
 */
package com.obbevia.agent.services;

import com.obbevia.api.data.PlanType;

public class LicenseException extends RuntimeException {
  private final PlanType requiredPlanType;
  private final PlanType currentPlanType;

  LicenseException(
      final PlanType requiredPlanType,
      final PlanType currentPlanType
  ) {
    this.requiredPlanType = requiredPlanType;
    this.currentPlanType = currentPlanType;
  }

  @Override
  public String getMessage() {
    return String.format(
        "That feature requires at least a plan of %s but yours is %s",
        this.requiredPlanType, this.currentPlanType
    );
  }
}
