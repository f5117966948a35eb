package com.obbevia.engine.component.git;

/**
 * A failed clone. {@link #isAuthError()} tells when git refused the credentials (or had none to
 * give).
 */
public class GitCloneException extends Exception {
  private final boolean authError;

  public GitCloneException(String message, boolean authError) {
    super(message);
    this.authError = authError;
  }

  public GitCloneException(String message, Throwable cause) {
    super(message, cause);
    this.authError = false;
  }

  public boolean isAuthError() {
    return authError;
  }
}
