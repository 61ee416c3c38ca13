/*
 * Checked exception carrying a numeric code with its short message. The transport raises code 0 on
 * cancellation and code 1 for server response code 2.
 */
package com.melrinia.sinker.transport;

public class TransportException extends Exception
{
  public static final int CONNECTION_CANCELED = 0;
  public static final int INVALID_CERT = 1;
  public static final int INVALID_ROOT = 2;
  private final int code;
  private final String shortMessage;

  public TransportException(String shortMessage, int code)
  {
    // A null short message still gives the exception a default text, while getShortMessage keeps
    // returning null.
    super(shortMessage == null ? "TransportException raised" : shortMessage);
    this.code = code;
    this.shortMessage = shortMessage;
  }

  public int getCode() {
    return this.code;
  }

  public String getShortMessage() {
    return this.shortMessage;
  }
}
