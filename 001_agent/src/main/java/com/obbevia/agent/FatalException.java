/*
 * Unchecked exception that carries a process exit status; Console.apply prints its message and
 * exits with resultCode. Constructors without an explicit code use 1, and the forms that take a
 * cause keep it.
 */
package com.obbevia.agent;

/**
 * Provides a means to exit with a different result code besides 1.
 */
public class FatalException extends RuntimeException {
  
  final int resultCode;
  
  public FatalException(final String message) {
    super(message);
    this.resultCode = 1;
  }
  
  public FatalException(final String message, final Throwable cause) {
    this(message, cause, 1);
  }
  
  public FatalException(final String message, final int resultCode) {
    super(message);
    this.resultCode = resultCode;
  }
  
  public FatalException(final String message, final Throwable cause, final int resultCode) {
    super(message, cause);
    this.resultCode = resultCode;
  }
}
