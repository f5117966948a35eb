/*
 * Unchecked exception carrying only a message; its constructor is package-private, so only this
 * package can create it.
 */
package com.obbevia.methods;

public class MethodScanException extends RuntimeException {

  MethodScanException(String message) {
    super(message);
  }	

}
