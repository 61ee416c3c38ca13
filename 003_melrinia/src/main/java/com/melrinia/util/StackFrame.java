/*
 * Holds one stack frame's class, method, file name and line and column numbers, using "<Unknown
 * Source>" when no file name is known.
 */
package com.melrinia.util;

class StackFrame {
	String fileName;
	String className;
	String methodName;
	int lineNumber;
	int columnNumber;

	public StackFrame(String className, String methodName, int lineNumber, int columnNumber, String fileName) {
		this.className = className;
		this.methodName = methodName;
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		// A null file name becomes "<Unknown Source>", the same text the four-argument constructor
		// passes.
		if(null != fileName) {
			this.fileName = fileName;
		} else {
			this.fileName = "<Unknown Source>";
		}
	}
	public StackFrame(String className, String methodName, int lineNumber, int columnNumber) {
		this(className, methodName, lineNumber, columnNumber, "<Unknown Source>");
	}
}
