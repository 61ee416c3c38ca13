package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
* Root exception for all GSL based communication issues.
*/
public class GSLException extends IOException
{
	/**
	* Root exception that has caused this one.
	* @serial
	*/
	private Throwable rootCause;

	/**
	* Constructs exception with no message and no root cause.
	*/
	public GSLException()
	{
	}

    /**
     * Constructs exception with message text passed as argument.
     *
     * @param s message text.
     */
	public GSLException(String s)
	{
		super(s);
	}

    /**
     * Constructs exception with message and root cause exception.
     *
     * @param s message text.
     * @param rootCause root cause exception.
     */
	public GSLException(String s, Throwable rootCause)
	{
		super(s);
		this.rootCause = rootCause;
	}

    /**
     * Constructs exception with specified root cause exception. Root cause
     * exception will be considered as message holder.
     *
     * @param rootCause root cause exception.
     */
	public GSLException(Throwable rootCause)
	{
		// Uses the cause's localized message as its own text. A null rootCause fails here with
		// NullPointerException.
		super(rootCause.getLocalizedMessage());
		this.rootCause=rootCause;
	}

    /**
     * Returns root cause exception associated with this one.
     *
     * @return root cause exception.
     */
	public Throwable getRootCause()
	{
		return rootCause;
	}

    /**
     * Prints stack trace of this exception, including not only information
     * from current exception but from root cause exception will be printed
     * as well.
     */
	public void printStackTrace()
	{
		// Prints to System.out, not System.err as Throwable does.
		printStackTrace(System.out);
	}

    /**
     * Prints stack trace of this exception, including not only information
     * from current exception but from root cause exception will be printed
     * as well.
     *
     * @see #printStackTrace()
     */
	public void printStackTrace(PrintStream s)
	{
		synchronized (s)
		{
			// When a cause is present, only the cause's trace is printed under a GSLException
			// prefix, and this exception's own frames are left out.
			if(rootCause!=null)
			{
				s.print("com.melrinia.net.gsl.GSLException: ");
				rootCause.printStackTrace(s);
			}
			else
				super.printStackTrace(s);
		}
	}

    /**
     * Prints stack trace of this exception, including not only information
     * from current exception but from root cause exception will be printed
     * as well.
     *
     * @see #printStackTrace()
     */
	public void printStackTrace(PrintWriter w)
	{
		synchronized (w)
		{
			if(rootCause!=null)
			{
				w.print("com.melrinia.net.gsl.GSLException: ");
				rootCause.printStackTrace(w);
			}
			else
				super.printStackTrace(w);
		}
	}

}
