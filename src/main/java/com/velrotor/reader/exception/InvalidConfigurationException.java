/*
 * Unchecked exception that carries only a detail message, so callers need not declare it.
 */
package com.velrotor.reader.exception;

@SuppressWarnings("serial")
public class InvalidConfigurationException extends RuntimeException {
  public InvalidConfigurationException(String detailMessage) {
    super(detailMessage);
  }
}
