/*
 * Unchecked exception used across the serializer. It keeps an optional cause in its own field and
 * folds that cause into its output. getMessage appends " <- " and the cause's toString. Each
 * printStackTrace variant prints this class name and message on one line, then the cause's full
 * trace in place of its own.
 */
package serial;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The SerialException contains methods to print stack traces.
 */
public final class SerialException extends RuntimeException {
    /**
     * This field is separate from Throwable's cause, so getCause() stays null for exceptions built
     * with a cause here.
     */
    private Throwable cause;
    
    public SerialException(String message) {
        super(message);
    }
    
    public SerialException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
    
    @Override
    public final String getMessage() {
        return cause == null ? super.getMessage()
        : super.getMessage()+" <- "+cause.toString();
    }
    
    @Override
    public final void printStackTrace() {
        if (cause != null) {
            // super.getMessage is used so the cause text is not printed twice before its trace.
            System.err.print(getClass().getName()+": "+super.getMessage()+" <- ");
            cause.printStackTrace();
        } else {
            super.printStackTrace();
        }
    }
    
    @Override
    public final void printStackTrace(PrintStream stream) {
        if (cause != null) {
            stream.print(getClass().getName()+": "+super.getMessage()+" <- ");
            cause.printStackTrace(stream);
        } else {
            super.printStackTrace(stream);
        }
    }
    
    @Override
    public final void printStackTrace(PrintWriter writer) {
        if (cause != null) {
            writer.print(getClass().getName()+": "+super.getMessage()+" <- ");
            cause.printStackTrace(writer);
        } else {
            super.printStackTrace(writer);
        }
    }
}
