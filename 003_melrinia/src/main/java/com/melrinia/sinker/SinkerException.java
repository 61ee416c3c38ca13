/*
 * Checked exception that carries an integer error code, a message and an optional cause, which it
 * keeps in its own field. getMessage appends the cause's message after a "<p>" separator; for
 * example, code 4 with message "A" and cause message "B" gives "A<p>B". Each printStackTrace
 * overload prints a one-line header with the class name and this exception's own message, then
 * prints the cause's trace in place of this one.
 */
package com.melrinia.sinker;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SinkerException extends Exception {
	/** код ошибки */
	private int code;
	
	/** внутреннее исключение, приведшее к этой ошибке */
	private Throwable cause;
	
	/**
	 * конструктор
	 * 
	 * @param code 
	 * 
	 * @param message
	 */
	public SinkerException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	/**
	 * конструктор
	 * 
	 * @param code
	 * 
	 * @param message
	 */
	public SinkerException(int code, String message, Throwable cause) {
		// The cause goes only into the field, not to super, so Throwable.getCause() stays null;
		// read it with getReason.
		super(message);
		
		this.code = code;
		this.cause = cause;
	}
	
	/**
	 * возвращает код ошибки
	 * 
	 * @return
	 */
	public int getCode() {
		return code;
	}

	/**
	 * возвращает внутреннее исключение, приведшее к этой ошибке
	 */
	public Throwable getReason() {
		return cause;
	}

	@Override
	public String getMessage() {
		if(cause != null) {
			return super.getMessage() + "<p>" + cause.getMessage();
		}
		
		return super.getMessage();
	}
	
	@Override
	public void printStackTrace() {
		if(cause != null) {
			// Uses super.getMessage() so the cause's text is not printed twice; the cause's trace
			// follows on the same line after " <- ".
			System.err.print(getClass().getName() + ": " + super.getMessage() + " <- ");
			cause.printStackTrace();
		} else {
			super.printStackTrace();
		}
	}

	@Override
	public void printStackTrace(PrintStream s) {
		if(cause != null) {
			s.print(getClass().getName() + ": " + super.getMessage() + " <- ");
			cause.printStackTrace(s);
		} else {
			super.printStackTrace(s);
		}
	}
	@Override
	public void printStackTrace(PrintWriter s) {
		if(cause != null) {
			s.print(getClass().getName() + ": " + super.getMessage() + " <- ");
			cause.printStackTrace(s);
		} else {
			super.printStackTrace(s);
		}
	}
	
}
