package com.obbevia.engine.component;

import com.obbevia.api.data.evidence.CollectionErrorType;

/**
 * CollectionException has both a CollectionErrorType enum and a toplevel
 * Exception message to describe the problem that was encountered.
 *
 * The message is intended to be human readable; an optional output log
 * can carry the raw output of the failed step.
 */
public class CollectionException extends Exception {
  private final CollectionErrorType exceptionType;
  private final String outputLog;

  public CollectionException(CollectionErrorType exceptionType, String message) {
    this(exceptionType, message, null);
  }

  public CollectionException(CollectionErrorType exceptionType, String message, String outputLog) {
    super(message);
    this.exceptionType = exceptionType;
    this.outputLog = outputLog;
  }


  /**
   * Overridden with a covariant return so a cause can be chained inline, as in throw new
   * CollectionException(type, msg).initCause(e). Like Throwable.initCause, it may be set only
   * once.
   */
  @Override
  public CollectionException initCause(Throwable rootCause) {
    super.initCause(rootCause);
    return this;
  }

  public CollectionErrorType getExceptionType() {
    return exceptionType;
  }

  /**
   * Null when the two-argument constructor was used.
   */
  public String getErrorLog() {
    return outputLog;
  }
}
