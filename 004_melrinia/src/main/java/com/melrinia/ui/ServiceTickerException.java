/*
 * Unchecked wrapper whose message is a localized connection-refused text when the cause is a
 * NoRouteToHostException or ConnectException, and the cause's own message otherwise.
 */
package com.melrinia.ui;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.ResourceBundle;

public class ServiceTickerException extends RuntimeException{
  private ResourceBundle messages =
      BundleLoader.loadBundle(getClass(), "rc/ServiceTickerException");

  public ServiceTickerException(Throwable cause) {
    super(cause);
  }

  public String getMessage() {
    Throwable cause = getCause();
    if (cause instanceof NoRouteToHostException ||
       cause instanceof ConnectException) {
      return messages.getString("connectionRefused");
    }
    // A null cause ends here in a NullPointerException.
    return getCause().getMessage();
  }
}
