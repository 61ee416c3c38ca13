/*
 * Checked exception built from a cause, a message or nothing, passing each straight to Exception.
 */
package com.melrinia.security;

public class SecurityCheckException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SecurityCheckException(Exception e)
  {
    super(e);
  }

  public SecurityCheckException(String message)
  {
    super(message);
  }

  public SecurityCheckException()
  {
    super();
  }
}
