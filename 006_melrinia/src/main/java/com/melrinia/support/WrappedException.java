/*
 * Exception that stores a wrapped throwable in the inherited cause field. Its message is given
 * directly or taken from the cause's localized message.
 */
package com.melrinia.support;

import com.melrinia.util.BaseException;

/**
 * Exception that wraps another throwable.
 */


public class WrappedException
    extends BaseException
{

  public WrappedException()
  {
    super();
  }

  public WrappedException(String msg)
  {
    super(msg);
  }

  public WrappedException(String msg, Throwable cause)
  {
    super(msg);

    this.cause = cause;
  }

  public WrappedException(Throwable cause)
  {
    // The cause must not be null, since its message is read first.
    super(cause.getLocalizedMessage());

    this.cause = cause;
  }

}
