/*
 * Unchecked exception for a database file whose header or metadata do not have the expected form.
 * An optional cause is kept in its own field. When a cause is present, getMessage appends it after
 * " <- ", and each printStackTrace overload prints the class name and this message followed by the
 * cause's stack trace in place of this exception's own.
 */
package serial;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class DatabaseFormatException extends RuntimeException
{
    private Throwable cause;
    
    DatabaseFormatException(String message)
    {
        super(message);
    }
    
    /**
     * The only way to attach a cause; the superclass receives just the message.
     */
    private DatabaseFormatException(String message, Throwable cause)
    {
        super(message);
        this.cause=cause;
    }
    
    public final String getMessage()
    {
        if ( cause != null )
            return super.getMessage()+" <- "+cause.toString();
        else
            return super.getMessage();
    }
    
    public final void printStackTrace()
    {
        if ( cause != null )
        {
            System.err.print(getClass().getName()
                +": "+super.getMessage()+" <- ");
            cause.printStackTrace();
        }
        else
            super.printStackTrace();
    } 
    
    public final void printStackTrace(PrintStream s)
    {
        if ( cause != null )
        {
            s.print(getClass().getName()
                +": "+super.getMessage()+" <- ");
            cause.printStackTrace(s);
        }
        else
            super.printStackTrace(s);
    } 

    public final void printStackTrace(PrintWriter s)
    {
        if ( cause != null )
        {
            s.print(getClass().getName()
                +": "+super.getMessage()+" <- ");
            cause.printStackTrace(s);
        }
        else
            super.printStackTrace(s);
    }    
}
