/*
 * Unchecked exception carrying a numeric error code along with its message.
 */
package com.melrinia.ui;

public class ServiceException extends RuntimeException {
  private int errorCode;
  
  public ServiceException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
  
  public int getErrorCode() {
    return errorCode;
  }
}
