/*
 * IOException that keeps a wrapped cause in its own field; when one is set, the print methods
 * write a fixed exception-name prefix and then the cause's stack trace in place of this
 * exception's own.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class GslException extends IOException
{
  public GslException()
  {
  }

  public GslException(String message)
  {
    super(message);
  }

  public GslException(String message,Throwable t)
  {
    super(message);
    this.cause = t;
  }

  /**
   * Takes the cause's localized message as its own; a null argument throws NullPointerException
   * here.
   */
  public GslException(Throwable t)
  {
    super(t.getLocalizedMessage());
    this.cause = t;
  }

  public Throwable getWrappedThrowable()
  {
    return cause;
  }

  public void printStackTrace()
  {
    // Writes to standard output, not standard error as Throwable's default does.
    printStackTrace(System.out);
  }

  public void printStackTrace(PrintStream ps)
  {
    // Locking the stream keeps the prefix and the trace together when other threads print to it.
    synchronized (ps)
    {
      if(cause!=null)
      {
        ps.print("com.melrinia.net.gsl.GSLException: ");
        cause.printStackTrace(ps);
      }
      else
        super.printStackTrace(ps);
    }
  }

  public void printStackTrace(PrintWriter pw)
  {
    synchronized (pw)
    {
      if(cause!=null)
      {
        pw.print("com.melrinia.net.gsl.GSLException: ");
        cause.printStackTrace(pw);
      }
      else
        super.printStackTrace(pw);
    }
  }

  /**
   * Only getWrappedThrowable exposes it; the constructors pass no cause to the superclass.
   */
  private Throwable cause;
}
