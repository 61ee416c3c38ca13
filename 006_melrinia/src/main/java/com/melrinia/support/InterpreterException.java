/*
 * Interpreter error that carries either a message with a context object or a wrapped Java
 * throwable, plus a symbolic stack of frames appended through addFrame. Both printStackTrace
 * overloads first print the wrapped cause's trace, or a fixed RunTimeException header with the
 * message when no cause is wrapped, and then the frames. The PrintWriter version prints every
 * frame with its own file and line. The no-argument version hides frames that Evaluator reports as
 * internal and shows each frame with the location of the frame kept before it.
 */
package com.melrinia.support;

import java.io.PrintWriter;
import java.util.Vector;

public class InterpreterException extends Exception {
    public static final int ERROR_CODE_0 = 0;
    public static final int ERROR_CODE_1 = 1;
    public static final int ERROR_CODE_2 = 2;
    public static final String KIND_INTERPRETER = "InterpeterException";
    public static final String KIND_CUSTOM = "CustomJavaException";
    Object         context;
    int            kind;
    String         kindName;
    /**
     * Frames are kept in the order addFrame is called.
     */
    Vector         stack = new Vector();
    Throwable      cause;

    public InterpreterException(String message, Object context) {
        super(message); 
        this.context = context;
        this.kind = ERROR_CODE_0;
        this.kindName = KIND_INTERPRETER;
    }
    public InterpreterException(Throwable cause) {
        super(cause.getMessage()); 
        this.cause   = cause;
        this.kind    = ERROR_CODE_0;
        this.kindName = KIND_CUSTOM;
    }
    public void addFrame(String fileName, String sourceName, int modCode, int offset, String methodName) {
        stack.addElement(new StackFrame(fileName, sourceName, modCode, offset, methodName));
    }
    @Override
    public void printStackTrace(PrintWriter pw)
    {       
        if (cause != null) {
            cause.printStackTrace(pw);
        } else {
            pw.println("com.melrinia.lisp.RunTimeException : "+getMessage());
        }
        int n = this.stack.size();
        for (int i = 0; i < n; i++) {
            StackFrame frame = (StackFrame)this.stack.elementAt(i);
            pw.println(" at "+frame.moduleName+"::"+frame.methodName+"("+frame.fileName+":"+frame.lineNumber+")");
        }
    }
    @Override
    public void printStackTrace()
    {       
        if (cause != null) {
            cause.printStackTrace();
        } else {
            System.out.println("com.melrinia.lisp.RunTimeException : "+getMessage());
        }
        // print symbolic stack
        int n = this.stack.size();
        if (n == 0) {
            return;
        }
        // Frame 0 is always printed, with its file only and no line number.
        StackFrame frame0 = (StackFrame)this.stack.elementAt(0);
        String lineno   = String.valueOf(frame0.lineNumber);
        String filename = frame0.fileName;
        System.out.println(" at "+frame0.moduleName+"::"+frame0.methodName+"("+frame0.fileName+")");
        // Each printed frame shows the file and line of the previously kept frame, then records
        // its own; frames A(f1:10), B(f2:20), C(f3:30) print as A(f1), B(f1:10), C(f2:20).
        for (int i = 1; i < n; i++) {
            StackFrame frame = (StackFrame)this.stack.elementAt(i);
            if (!Evaluator.isInternal(frame.methodName))
            {
                    System.out.println(" at "+frame.moduleName+"::"+frame.methodName+"("+filename+":"+lineno+")");
                    lineno = String.valueOf(frame.lineNumber);
                    filename = frame.fileName;
            }
        }
    }
}
