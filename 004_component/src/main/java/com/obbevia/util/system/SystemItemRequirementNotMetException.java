package com.obbevia.util.system;

/**
 * A tool a task needs is not on this machine.
 */
public class SystemItemRequirementNotMetException extends RuntimeException {
  public SystemItemRequirementNotMetException(String message) {
    super(message);
  }
}
