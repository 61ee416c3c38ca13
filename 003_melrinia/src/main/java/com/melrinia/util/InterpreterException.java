/*
 * Exception from interpreted code that either carries a message and payload or wraps a Java
 * throwable, and collects interpreter stack frames through addStackFrame. Both printStackTrace
 * overloads print the wrapped trace or a runtime header first, then the frames in the order they
 * were added.
 */
package com.melrinia.util;

import java.io.PrintWriter;
import java.util.Vector;

public class InterpreterException extends Exception {
 	public static final int KIND_NONE        = 0;
	public static final int KIND_INTERPRETER = 1;
	public static final int KIND_CUSTOM      = 2;

	public static final String INTERPRETER_NAME = "InterpeterException";
	public static final String CUSTOM_NAME = "CustomJavaException";

	Object payload;
	int kind;
	String kindName;
	Throwable cause;

	Vector stack = new Vector();

	public InterpreterException(String str, Object payload){
		super(str);
		this.payload = payload;
		kind = KIND_NONE;
		kindName = INTERPRETER_NAME;
	}

	/**
	 * t must not be null, as its message is read at once.
	 */
	public InterpreterException(Throwable t){
	    super(t.getMessage());
		this.cause = t;
		kind = KIND_NONE;
		kindName = CUSTOM_NAME;
	}

    public void addStackFrame(String className, String methodName, int fileName, int lineNumber, String packName){
		stack.addElement(new StackFrame(className, methodName, fileName, lineNumber, packName));
    }

	public void printStackTrace(PrintWriter w){
		if(cause != null){
			cause.printStackTrace(w);
		}else
		w.println("com.melrinia.lisp.RunTimeException : " + getMessage());

		int sz = stack.size();
		for(int i =0; i < sz; i++){
			StackFrame sf = (StackFrame) stack.elementAt(i);
			// Every frame is printed with its own file and line.
			w.println(" at "+sf.className+"::"+sf.methodName+"("+sf.fileName+":"+sf.lineNumber+")");
		}
	}

	public void printStackTrace(){
		if (cause != null) {
			cause.printStackTrace();
		}else
		System.out.println("com.melrinia.lisp.RunTimeException : " + getMessage());

		int sz = stack.size();

		// With no frames, only the header or wrapped trace is printed.
		if(sz == 0) return;

		StackFrame top = (StackFrame) stack.elementAt(0);

		String topLineNum = String.valueOf(top.lineNumber);
		String topFileName = top.fileName;

		// The first frame is printed with its file but no line.
		System.out.println(" at " + top.className + "::" + top.methodName + "(" + top.fileName +")");

		for(int i = 1; i < sz; i++){
			StackFrame sf = (StackFrame) stack.elementAt(i);
			// Builtin frames are skipped and leave the carried location unchanged; each other
			// frame is printed with the file and line of the last printed frame, then passes on
			// its own, e.g. A(f1:10) then B(f2:20) prints A(f1) and B(f1:10).
			if ( ! LispInterpreter.isBuiltin(sf.methodName) ){
				System.out.println(" at " + sf.className+"::"+sf.methodName+"("+topFileName+":"+topLineNum+")");

				topLineNum = String.valueOf(sf.lineNumber);
				topFileName = sf.fileName;

			}
		}
	}
}
