/*
 * Checked exception for counter storage failures that keeps an optional cause in its own field
 * rather than the standard cause chain. The message and every printStackTrace overload put this
 * exception's message first, followed by " <- " and the cause, so the reported trace is the
 * cause's own.
 */
package serial;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class CountersException extends Exception
{
    // ~ Constructors ===========================================================

    CountersException(final String message)
    {
        super(message);
    }

    public CountersException(final String message, final Throwable cause)
    {
        super(message);
        // The cause goes only into the private field, and getMessage and the printStackTrace
        // overloads read it from there.
        this.cause = cause;
    }

    // ~ Fields =================================================================

    /** Причина ошибки. */
    private Throwable cause;

    // ~ Methods ================================================================

    /**
     * Возвращает текстовое представление ошибки.
     */
    public final String getMessage()
    {
        if (cause != null)
            return super.getMessage() + " <- " + cause.toString();
        return super.getMessage();
    }

    /**
     * Печать стека ошибки.
     */
    public final void printStackTrace()
    {
        if (cause != null)
        {
            // Without a cause the full trace of this exception is printed, but with one only the
            // class name and message precede the cause's trace.
            System.err.print(getClass().getName() + ": " + super.getMessage()
                    + " <- ");
            cause.printStackTrace();
        }
        else
            super.printStackTrace();
    }

    /**
     * Печать стека ошибки.
     */
    public final void printStackTrace(final PrintStream stream)
    {
        if (cause != null)
        {
            stream.print(getClass().getName() + ": " + super.getMessage()
                    + " <- ");
            cause.printStackTrace(stream);
        }
        else
            super.printStackTrace(stream);
    }

    /**
     * Печать стека ошибки.
     */
    public final void printStackTrace(final PrintWriter writer)
    {
        if (cause != null)
        {
            writer.print(getClass().getName() + ": " + super.getMessage()
                    + " <- ");
            cause.printStackTrace(writer);
        }
        else
            super.printStackTrace(writer);
    }
}
